package com.calvoria.android.wamo.activities.helpers.interfaces;

import android.app.Activity;
import android.widget.LinearLayout;

import java.util.concurrent.Callable;

/**
 * Provides common functionality for activities
 */
public interface IActivityHelper {
    /**
     * Make sure the user has signed in.
     *
     * @param activity The source activity
     */
    void requireSignedInUser(Activity activity);

    /**
     * Starts executing the callable on a background thread, while displaying a progress bar
     *
     * @param callable The task to execute
     */
    void startTaskWithProgressBar(Activity activity, Callable<Void> callable);

    /**
     * Determines if the user has signed in
     *
     * @return true if the user is signed in, otherwise false
     */
    boolean isLoggedInUser();

    /**
     * Hooks up help-over overlays, which get activated whenever the button that was pressed is clicked
     *
     * @param overlay          The help-over object
     * @param title            Title shown on the overlay
     * @param description      Description shown on the overlay
     * @param dismissByDefault Returns true when the overlay should not be shown at all
     * @param dismissCallback  Method that is executed if the user asks not to be shown the overlay again
     */
    void hookUpHelpOverLay(final LinearLayout overlay, final String title, final String description, final Callable<Boolean> dismissByDefault, final Callable<Void> dismissCallback);

    /**
     * Hides the progress bar shown at the top of the given activity. Call it with the same
     * activity that was passed to showProgressBarOnTop.
     */
    void hideProgressBarOnTop(Activity activity);

    /**
     * Shows a progress bar at the top of the given activity. It stays visible until
     * hideProgressBarOnTop is called for that activity.
     */
    void showProgressBarOnTop(Activity activity);
}
