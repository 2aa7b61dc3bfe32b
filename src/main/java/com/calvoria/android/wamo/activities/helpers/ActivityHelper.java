/*
 * Shows and hides a shared progress overlay on an activity's content view, runs background work
 * behind it, checks the current user's session fields, and wires up a dismissible help panel. The
 * overlay view is inflated once per helper and reused, and adding or removing it is posted to the
 * application's UI handler, so callers may invoke these from any thread. startTaskWithProgressBar
 * posts the show, runs the callable on the application's multi-thread executor, hands any
 * exception to the injected view helper, and posts the hide in a finally block.
 */
package com.calvoria.android.wamo.activities.helpers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.MainActivity;
import com.calvoria.android.wamo.activities.helpers.interfaces.IActivityHelper;
import com.calvoria.android.wamo.activities.helpers.interfaces.IViewHelper;

import java.util.Locale;
import java.util.concurrent.Callable;

public class ActivityHelper implements IActivityHelper {

    /**
     * A single view per helper instance, inflated with no parent so it can be attached to the
     * content view of whichever activity is passed in.
     */
    private final View progressIndicator;
    @Inject private IViewHelper viewHelper;

    @Inject
    public ActivityHelper(Context context) {
        progressIndicator = LayoutInflater.from(context).inflate(R.layout.overlay_progress, null);
    }

    @Override
    public void showProgressBarOnTop(Activity activity) {
        final ViewGroup rootViewGroup = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        WamoApplication.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                // Removing from this root first turns a repeated show on the same activity into a
                // re-add, instead of adding a child that already has a parent, which Android
                // rejects with an exception.
                rootViewGroup.removeView(progressIndicator);
                rootViewGroup.addView(progressIndicator);
            }
        });
    }

    @Override
    public void hideProgressBarOnTop(Activity activity) {
        final ViewGroup rootViewGroup = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        WamoApplication.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                rootViewGroup.removeView(progressIndicator);
            }
        });
    }

    @Override
    public void requireSignedInUser(Activity activity) {
        // Any missing piece (no user, no id or no auth token) starts MainActivity; the method
        // returns nothing, so callers cannot tell whether a redirect happened.
        if (WamoApplication.instance().getCurrentUser() == null || WamoApplication.instance().getCurrentUser().getId() == null || WamoApplication.instance().getCurrentUser().getAuthToken() == null) {
            viewHelper.startActivity(MainActivity.class);
        }
    }

    @Override
    public boolean isLoggedInUser() {
        // The same three checks as requireSignedInUser: true only when the user, its auth token
        // and its id are all non-null.
        return WamoApplication.instance().getCurrentUser() != null && WamoApplication.instance().getCurrentUser().getAuthToken() != null && WamoApplication.instance().getCurrentUser().getId() != null;
    }

    @Override
    public void startTaskWithProgressBar(final Activity activity, final Callable<Void> callable) {
        // The show is posted before the task is queued and the hide is posted after the callable
        // ends, so on the UI handler's queue the show always runs before the hide, even if the
        // work finishes instantly.
        showProgressBarOnTop(activity);
        WamoApplication.getMultiThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    callable.call();
                } catch (Exception e) {
                    // Logging and the hand-off to the view helper run on the executor thread, not
                    // on the UI thread.
                    Log.e(ActivityHelper.this.getClass().getCanonicalName(), "Caught Exception.", e);
                    viewHelper.handleException(e);
                } finally {
                    // Runs whether the callable returns or throws, so a failed task never leaves
                    // the overlay stuck on screen.
                    hideProgressBarOnTop(activity);
                }
            }
        });
    }

    @Override
    public void hookUpHelpOverLay(final LinearLayout overlay,
                                  String title,
                                  String description,
                                  Callable<Boolean> dismissByDefault,
                                  final Callable<Void> dismissCallback) {
        // Only a layout whose id is R.id.overlay is filled in; any other view is ignored without a
        // message.
        if (overlay.getId() != R.id.overlay) return;
        boolean dismiss = false;
        try {
            // If the callable throws, the stack trace is printed, dismiss stays false and the help
            // panel is shown anyway.
            dismiss = dismissByDefault.call();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (dismiss) return;

        TextView helpTitle = (TextView) overlay.findViewById(R.id.helpTitle);
        TextView helpDescription = (TextView) overlay.findViewById(R.id.helpDescription);
        final ImageButton okButton = (ImageButton) overlay.findViewById(R.id.okButton);
        TextView doNotShowMeLink = (TextView) overlay.findViewById(R.id.doNotShowMeLink);

        // The title is upper-cased with the device's default locale.
        helpTitle.setText(title.toUpperCase(Locale.getDefault()));
        helpDescription.setText(description);

        overlay.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlay.setVisibility(View.GONE);
            }
        });

        doNotShowMeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dismissCallback.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reuses the OK button's listener to hide the panel after the opt-out callback; if
                // the callback throws, the error is only printed and the panel still hides.
                okButton.performClick();
            }
        });
    }
}
