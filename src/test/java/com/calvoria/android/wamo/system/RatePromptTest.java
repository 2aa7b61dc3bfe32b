/*
 * Checks when the rate-the-app dialog appears on the home screen and what its buttons do, by
 * running HomeActivity through repeated foreground cycles and ageing the prompt's stored times.
 * use() launches the activity once for a signed-in user and counts each later pause/resume as
 * another use. later() moves every long value in the "appirater" preferences back by whole days,
 * so it only shifts times already stored by earlier uses. shownPrompt() reports the latest dialog
 * only while it is a showing RateDialog.
 */
package com.calvoria.android.wamo.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.calvoria.android.wamo.AppTestBase;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.HomeActivity;
import com.calvoria.android.wamo.views.RateDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

/** Y13 the rate-the-app prompt (Appirater with RateDialog) on the home screen. */
public class RatePromptTest extends AppTestBase {

    /**
     * Created by the first use() call of a test and reused by every later call; null until then.
     */
    private ActivityController<HomeActivity> home;

    /** Launches home and brings it back to the foreground until it has been used the given number of times. */
    private void use(int times) throws Exception {
        if (home == null) {
            signedInUser("anna");
            WamoApplication.instance().setBrandsScreenShown(true);
            home = Robolectric.buildActivity(HomeActivity.class).setup();
            // The launch itself counts as one use, so use(10) is one launch plus nine pause/resume
            // cycles.
            times--;
        }
        for (int i = 0; i < times; i++) {
            home.pause().resume();
        }
        // Runs work queued on the main looper, so a dialog shown from it exists before the
        // assertions look for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RateDialog shownPrompt() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog or a dialog of another type gives null, which the tests assert as "no
        // prompt".
        return dialog instanceof RateDialog && dialog.isShowing() ? (RateDialog) dialog : null;
    }

    /**
     * Lets days pass: the app's clock is the JVM's, which the test can't move, so every time the
     * prompt has stored is moved back instead.
     */
    private void later(int days) {
        SharedPreferences stored = app().getSharedPreferences("appirater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = stored.edit();
        for (Map.Entry<String, ?> entry : stored.getAll().entrySet()) {
            if (entry.getValue() instanceof Long) {
                // The same amount comes off every stored long: for 8 days, 691,200,000 ms, so each
                // stored moment looks 8 days older against the unchanged JVM clock.
                editor.putLong(entry.getKey(), (Long) entry.getValue() - Duration.ofDays(days).toMillis());
            }
        }
        // commit writes synchronously, so the next use already reads the shifted values.
        editor.commit();
    }

    @Test
    public void promptComesAfterTenUsesOverAWeekRemindsLaterAndRateOpensTheStore() throws Exception {
        use(10);
        // Ten uses within the same day are not enough; only after the times are moved 8 days back
        // does the eleventh use show the prompt.
        assertEquals(null, shownPrompt());
        later(8);
        use(1);
        RateDialog prompt = shownPrompt();
        assertTrue(prompt != null);
        assertEquals("Rate " + app().getApplicationInfo().loadLabel(app().getPackageManager()), prompt.rateButton.getText().toString());
        assertTrue(((TextView) prompt.findViewById(R.id.appirater_message_area)).getText().toString().startsWith("If you enjoy using"));

        // After remind later, an immediate use shows nothing, but a use two days later shows the
        // prompt again.
        prompt.remindLaterButton.performClick();
        assertFalse(prompt.isShowing());
        use(1);
        assertEquals(null, shownPrompt());
        later(2);
        use(1);
        prompt = shownPrompt();
        assertTrue(prompt != null);

        prompt.rateButton.performClick();
        // Rate starts a VIEW intent on the store URI of this package; after that, no prompt comes
        // even 30 days later.
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app().getPackageName(), store.getDataString());
        later(30);
        use(1);
        assertEquals(null, shownPrompt());
    }

    @Test
    public void noThanksEndsThePromptsAndNoneComesWithoutAConnection() throws Exception {
        use(10);
        later(8);
        setOnline(false);
        use(1);
        assertEquals(null, shownPrompt());

        setOnline(true);
        use(1);
        // After no thanks, no prompt comes, even 30 days and three uses later.
        shownPrompt().cancelButton.performClick();
        later(30);
        use(3);
        assertEquals(null, shownPrompt());
    }
}
