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
     * @param helpOverlay           The help-over object
     * @param confirmCancel         Dialog is displayed with YES NO buttons for the question below
     * @param confirmCancelQuestion Question for the dialog popup
     * @param callable              Method that is executed if user clicks on Yes
     * @param activateButtons       List of button that, upon clicking them, will show the help popup
     */
    void hookUpHelpOverLay(final LinearLayout helpOverlay, final String confirmCancel, final String confirmCancelQuestion, final Callable<Boolean> callable, final Callable<Void> activateButtons);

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
