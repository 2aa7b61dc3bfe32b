/*
 * Creates a Handler bound to the given Looper, so work posts onto that looper's thread.
 */
package com.calvoria.android.wamo;

import android.os.Handler;
import android.os.Looper;

public class HandlerFactory {
    public static Handler getHandlerFor(Looper looper){
        return new Handler(looper);
    }
}
