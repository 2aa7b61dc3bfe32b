package com.calvoria.android.wamo.account;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host quirk: Robolectric's Toast.makeText gives a toast without a view, while Android gives an app
 * that targets SDK 23 (as this one does) a toast with its text view, which ViewHelper's warning toast
 * restyles through getView().
 */
@Implements(Toast.class)
public class ToastWithViewShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView view = new TextView(context);
        view.setText(text);
        toast.setView(view);
        return toast;
    }
}
