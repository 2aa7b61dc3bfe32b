/*
 * Lets classes check network availability through an injected interface instead of
 * ConnectivityManager.
 */
package com.calvoria.android.wamo.helpers.interfaces;

public interface IConnectivityHelper {
    public boolean isInternetConnectionProvided();
}
