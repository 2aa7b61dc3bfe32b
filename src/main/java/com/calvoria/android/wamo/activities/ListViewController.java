/*
 * Declares a single callback for removing a shown entry by its URL.
 */
package com.calvoria.android.wamo.activities;

public interface ListViewController {
    void removeItemWithUrl(String url);
}
