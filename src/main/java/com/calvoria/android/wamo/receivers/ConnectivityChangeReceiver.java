/*
 * Receiver that, each time it fires and the injected helper reports an active network, starts
 * BackgroundApiService with INTERNET_AVAILABLE in the "command" extra. When no network is active
 * it does nothing.
 */
package com.calvoria.android.wamo.receivers;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.calvoria.android.wamo.helpers.interfaces.IConnectivityHelper;
import com.calvoria.android.wamo.services.BackgroundApiService;

import roboguice.receiver.RoboBroadcastReceiver;

public class ConnectivityChangeReceiver extends RoboBroadcastReceiver {

    @Inject
    protected IConnectivityHelper connectivityHelper;

    @Override
    protected void handleReceive(Context context, Intent intent) {
        // The intent's action is not inspected, so any broadcast this receiver gets runs the same
        // check.
        if(connectivityHelper.isInternetConnectionProvided()) {
            Intent startServiceIntent = new Intent(context, BackgroundApiService.class);
            startServiceIntent.putExtra("command", BackgroundApiService.Commands.INTERNET_AVAILABLE);
            context.startService(startServiceIntent);
        }
    }
}
