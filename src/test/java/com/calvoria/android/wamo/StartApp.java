package com.calvoria.android.wamo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvoria.android.wamo.activities.MainActivity;

import org.junit.Test;

/**
 * The README's start: Robolectric is the host. The application starts as Android starts it, then
 * its launcher; what the first screen shows is printed, then the screen it opens (the welcome tour
 * on a first start).
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity main = start(MainActivity.class);
        System.out.println("== " + main.getClass().getSimpleName() + " shows:");
        print(main.getWindow().getDecorView());
        Intent opened = nextStarted(main);
        if (opened != null) {
            Activity next = start(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened);
            System.out.println("== it opens " + next.getClass().getSimpleName() + ", which shows:");
            print(next.getWindow().getDecorView());
        }
    }

    private void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view.isClickable() && view.getId() != View.NO_ID) {
            System.out.println(view.getClass().getSimpleName() + ": " + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
