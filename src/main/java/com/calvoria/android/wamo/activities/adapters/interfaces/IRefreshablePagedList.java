/*
 * Contract for a paged list that can reload its data and report a total count.
 */
package com.calvoria.android.wamo.activities.adapters.interfaces;

public interface IRefreshablePagedList {
    void refresh();

    int getTotal();
}
