/*
 * Answers whether the device has an active network by asking the injected ConnectivityManager,
 * with RoboGuice keeping one instance per context.
 */
package com.calvoria.android.wamo.helpers;

import android.net.ConnectivityManager;

import com.google.inject.Inject;
import com.calvoria.android.wamo.helpers.interfaces.IConnectivityHelper;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class ConnectivityHelper implements IConnectivityHelper {

    @Inject
    private ConnectivityManager connectivityManager;

    @Inject
    public ConnectivityHelper() {

    }

    @Override
    public boolean isInternetConnectionProvided() {
        // Returns true whenever any network is active, without checking that a particular server
        // can be reached.
        return connectivityManager.getActiveNetworkInfo() != null;
    }
}
