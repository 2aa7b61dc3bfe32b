package com.calvoria.android.wamo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calvoria.android.wamo.activities.HomeActivity;
import com.calvoria.android.wamo.activities.MainActivity;
import com.calvoria.android.wamo.activities.ChallengesActivity;
import com.calvoria.android.wamo.activities.WelcomeActivity;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.BackgroundApiService;
import com.calvoria.android.wamo.services.UserService;
import com.calvoria.android.wamo.services.interfaces.IUserService;
import com.parse.ParseInstallation;
import com.parse.ParseReset;

import org.junit.Test;

import roboguice.RoboGuice;

/** Y1 the application start, Y2 entry routing, Y14 the sign-in guard. */
public class StartTest extends AppTestBase {

    @Test
    public void firstStartStoresTheAppStateRowAndTheNextStartReadsItBack() throws Exception {
        assertSame(app(), WamoApplication.instance());
        // The row with id 1 is already there after the first start, before any flag has been set.
        assertNotNull(new DatabaseHelper(app()).getWamoApplicationDao().queryForId(1));

        WamoApplication.instance().setInfoShown(true);
        ParseReset.reset();
        // After this start instance() points to a new object, so isInfoShown being true below
        // shows the flag came back from the database rather than from memory.
        app().onCreate();

        assertTrue(WamoApplication.instance() != app());
        assertTrue(WamoApplication.instance().isInfoShown());
        // The injector still hands out the real UserService after the restart.
        assertTrue(RoboGuice.getInjector(app()).getInstance(IUserService.class) instanceof UserService);

        // A start with a signed-in user keeps the user's id on the push installation.
        User anna = signedInUser("anna");
        ParseReset.reset();
        app().onCreate();
        assertEquals(String.valueOf(anna.getId()), ParseInstallation.getCurrentInstallation().getString("user_id"));
    }

    @Test
    public void signedOutUserGetsTheWelcomeTourThenTheChoiceAndTheBackgroundServiceStarts() {
        MainActivity main = start(MainActivity.class);

        // MainActivity starts the background service with the START command as well as routing.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(BackgroundApiService.class.getName(), service.getComponent().getClassName());
        assertEquals(BackgroundApiService.Commands.START, service.getSerializableExtra("command"));
        assertEquals(WelcomeActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        // Once the tour counts as seen, MainActivity shows its three sign-in choices itself and
        // starts no other screen.
        WamoApplication.instance().setInfoShown(true);
        main = start(MainActivity.class);
        assertTrue(main.findViewById(R.id.buttonSignIn).isShown());
        assertTrue(main.findViewById(R.id.emailSignupButton).isShown());
        assertTrue(main.findViewById(R.id.facebookLoginButton).isShown());
        assertEquals(null, nextStarted(main));
    }

    @Test
    public void signedInUserGoesOnHome() throws Exception {
        signedInUser("anna");
        MainActivity main = start(MainActivity.class);
        assertEquals(HomeActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // Only HomeActivity is started, with nothing started after it.
        assertEquals(null, nextStarted(main));
    }

    @Test
    public void screenThatNeedsAUserSendsASignedOutUserToMain() {
        // No current user is set, so this screen opens MainActivity instead.
        ChallengesActivity screen = start(ChallengesActivity.class);
        assertEquals(MainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }
}
