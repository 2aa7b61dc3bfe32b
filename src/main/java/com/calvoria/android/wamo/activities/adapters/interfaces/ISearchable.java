/*
 * Contract for content that can be filtered by search text or reset to show everything.
 */
package com.calvoria.android.wamo.activities.adapters.interfaces;

public interface ISearchable {
    void search(String searchText);

    void showAll();
}
