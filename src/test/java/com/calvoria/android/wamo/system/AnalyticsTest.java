/*
 * Drives the sign-up screen under Robolectric and checks analytics by scanning captured log
 * output, not network traffic. The logged helper searches the log items for one tag. The single
 * test builds the activity to open a session and waits for a screen-view hit carrying the sign-up
 * title. It then fills the form and taps confirm to get a sign-up event hit, and finally pauses
 * and stops the activity to end the session. Verbose logging is switched on both for the tag and
 * in the analytics logger before the activity is built, so the hits are captured from the start.
 */
package com.calvoria.android.wamo.system;

import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.calvoria.android.wamo.AppTestBase;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.SignupActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Y15 analytics. Google Analytics' own log (tag GAv4, made verbose as on a device with
 * {@code setprop log.tag.GAv4 VERBOSE}) shows each hit it takes in; it keeps them in its database,
 * since Google's servers can't be reached here. The Flurry stand-in logs its sessions.
 */
public class AnalyticsTest extends AppTestBase {

    /**
     * Returns true as soon as one message under the tag contains every given part, in any order.
     * With no parts, any message matches; an empty log gives false.
     */
    private boolean logged(String tag, String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            boolean all = true;
            for (String part : parts) {
                all &= item.msg.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void screenViewsAndEventsReachGoogleAnalyticsAndFlurrySessionsStartAndEnd() {
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
        GoogleAnalytics.getInstance(app()).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
        ActivityController<SignupActivity> controller = Robolectric.buildActivity(SignupActivity.class).setup();
        SignupActivity signup = controller.get();
        assertTrue(logged("FlurryAgent", "onStartSession " + SignupActivity.class.getName()));
        // Polled rather than asserted at once, so the hit may be logged after setup returns,
        // unlike the session start checked just above.
        waitFor("screen view", () -> logged("GAv4", "Hit delivery requested", "t=screenview", "cd=" + signup.getString(R.string.signup)));

        type(signup, R.id.firstName, "Anna");
        type(signup, R.id.lastName, "Tester");
        type(signup, R.id.emailAddress, "anna@example.com");
        type(signup, R.id.userName, "anna");
        type(signup, R.id.password, "secret12");
        type(signup, R.id.passwordConfirmation, "secret12");
        click(signup, R.id.confirmSignUpButton);
        waitFor("sign-up event", () -> logged("GAv4", "Hit delivery requested", "t=event", "ec=Sign Up", "ea=Button Tapped", "el=Sign Me Up"));

        // Pause then stop is the lifecycle path that ends the session; the end message is checked
        // at once, without waiting.
        controller.pause().stop();
        assertTrue(logged("FlurryAgent", "onEndSession " + SignupActivity.class.getName()));
    }
}
