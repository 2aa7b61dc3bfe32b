/*
 * Drives the account screens under Robolectric against a test API server, and checks both what the
 * user sees (started activities, toasts, view state) and what the server and the local database
 * hold afterwards. Each test creates a user through the base class helpers, starts a screen, types
 * and clicks, and then starts the next activity from the intent the previous screen recorded. The
 * private helpers handle shared steps: started waits for an intent, openMyProfile walks from
 * PersonActivity to MyProfileActivity, takePhoto delivers a camera result, and the reflection
 * helpers read values from inside the Facebook SDK and the user service. Tests that turn on the
 * live-server flag turn it off again in finally, so later tests keep using the default server.
 */
package com.calvoria.android.wamo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.calvoria.android.wamo.AppTestBase;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.ChangePasswordActivity;
import com.calvoria.android.wamo.activities.ForgottenPasswordInitialActivity;
import com.calvoria.android.wamo.activities.ForgottenPasswordResetActivity;
import com.calvoria.android.wamo.activities.GrabFromCameraActivity;
import com.calvoria.android.wamo.activities.HomeActivity;
import com.calvoria.android.wamo.activities.LoginActivity;
import com.calvoria.android.wamo.activities.MainActivity;
import com.calvoria.android.wamo.activities.MyProfileActivity;
import com.calvoria.android.wamo.activities.PersonActivity;
import com.calvoria.android.wamo.activities.SignupActivity;
import com.calvoria.android.wamo.activities.WelcomeActivity;
import com.calvoria.android.wamo.activities.base.FacebookLoginActivity;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.ActionFailedException;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import apiserver.ApiServer;

/** A1-A9: sign up, log in, Facebook login, log out, forgotten password, change password, profile, server switch. */
public class AccountTest extends AppTestBase {

    /** Waits until an activity has been started, and returns its intent. */
    private Intent started(Activity activity) {
        // The lambda can only capture effectively final locals, so it stores the intent in a
        // one-element array. The condition both fetches and tests the next intent, so the intent
        // it saw is the one returned.
        Intent[] next = new Intent[1];
        waitFor("an activity started from " + activity.getClass().getSimpleName(),
                () -> (next[0] = nextStarted(activity)) != null);
        return next[0];
    }

    private static void assertStarts(Class<?> type, Intent intent) {
        // Compares fully qualified class names, so the intent must name an explicit component. For
        // an implicit intent, getComponent returns null and the check fails with a
        // NullPointerException rather than an assertion message.
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    private List<User> storedUsers(int apiId) throws Exception {
        // Returns the local database rows whose api_id column equals the server id. Tests assert a
        // size of one to show that sign-up, login or reset stored the user exactly once.
        return WamoApplication.instance().getDbHelper().getDao(User.class).queryForEq("api_id", apiId);
    }

    /** Opens the own profile the way the app does: Connections' settings button gives PersonActivity the current user. */
    private MyProfileActivity openMyProfile() {
        // Passing the current user as the user extra makes PersonActivity show the own-profile
        // variant that the next checks expect.
        PersonActivity person = start(PersonActivity.class, new Intent(app(), PersonActivity.class)
                .putExtra("user", WamoApplication.instance().getCurrentUser()));
        // Waiting for the profile button first keeps the two visibility checks from running before
        // the screen has been filled in.
        waitFor("the own profile", () -> person.findViewById(R.id.userProfileButton).isShown());
        // My own profile offers My profile instead of Follow, and no badge.
        assertTrue(!person.findViewById(R.id.userActionButton).isShown());
        assertTrue(!person.findViewById(R.id.verifiedUserImageOverlay).isShown());
        // The click only records the intent, so MyProfileActivity is started by the test from that
        // intent, with its extras passed through.
        click(person, R.id.myPublicProfile);
        Intent intent = nextStarted(person);
        assertStarts(MyProfileActivity.class, intent);
        MyProfileActivity profile = start(MyProfileActivity.class, intent);
        // A non-empty user name field shows that the form has been filled from the current user.
        // Callers can then type over the loaded values.
        waitFor("the profile form", () -> text(profile, R.id.userName).length() > 0);
        return profile;
    }

    /** The photo button opens the camera screen for result 200; its cropped JPEG comes back as the result. */
    private void takePhoto(MyProfileActivity profile) {
        // The click records a start-for-result request. getNextStartedActivityForResult removes it
        // from the shadow's queue, and receiveResult below must be given that same intent for the
        // result to be routed back.
        click(profile, R.id.addPictureButton);
        ShadowActivity.IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
        assertStarts(GrabFromCameraActivity.class, camera.intent);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Compressing a 4x4 bitmap to JPEG at quality 90 gives real JPEG bytes for the
        // cropped_image extra.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // receiveResult calls the profile's onActivityResult with RESULT_OK, using the request
        // code taken from the recorded intent.
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("cropped_image", jpeg.toByteArray()));
    }

    // ------------------------------------------------------------------ A1 sign up

    @Test
    public void signUpWithEmailMakesTheStoredCurrentUserShowsTheTourThenHome() throws Exception {
        // The flag is set to true first, so the later assertion shows that sign-up resets it to
        // false.
        WamoApplication.instance().setInfoShown(true);
        MainActivity main = start(MainActivity.class);
        click(main, R.id.emailSignupButton);
        Intent toSignup = nextStarted(main);
        assertStarts(SignupActivity.class, toSignup);

        // The controller is kept so the same activity can be paused and resumed later. That resume
        // is what moves sign-up on to Home.
        ActivityController<SignupActivity> controller = Robolectric.buildActivity(SignupActivity.class, toSignup).setup();
        SignupActivity signup = controller.get();
        // The padded first name checks trimming: the server copy is read back without the spaces.
        type(signup, R.id.firstName, " Ann ");
        type(signup, R.id.lastName, "Lee");
        type(signup, R.id.emailAddress, "ann@example.com");
        type(signup, R.id.userName, "ann");
        type(signup, R.id.password, "secret12");
        type(signup, R.id.passwordConfirmation, "secret12");
        click(signup, R.id.confirmSignUpButton);
        // Sign-up succeeds by starting WelcomeActivity. started waits because the request finishes
        // after the click returns.
        assertStarts(WelcomeActivity.class, started(signup));

        User current = WamoApplication.instance().getCurrentUser();
        assertEquals("ann", current.getUserName());
        assertNotNull(current.getAuthToken());
        // A single stored row shows the user was saved once, not once per save.
        assertEquals(1, storedUsers(current.getId()).size());
        assertEquals(false, WamoApplication.instance().isInfoShown());
        // Fetching the user from the server with its own token shows that the token works and that
        // the trimmed first name reached the server.
        assertEquals("Ann", users().getUser(current, current.getId()).getFirstName());

        // Pausing and resuming the sign-up screen, as coming back from the tour would, makes it
        // forward to Home.
        controller.pause().resume();
        assertStarts(HomeActivity.class, nextStarted(signup));
    }

    @Test
    public void signUpWithATakenUserNameShowsTheServersFieldError() throws Exception {
        // Creating the user and then clearing the current user leaves the name taken on the server
        // while the app is signed out.
        signedInUser("ann");
        WamoApplication.instance().setCurrentUser(null);
        SignupActivity signup = start(SignupActivity.class);
        type(signup, R.id.emailAddress, "other@example.com");
        type(signup, R.id.userName, "ann");
        type(signup, R.id.password, "secret12");
        type(signup, R.id.passwordConfirmation, "secret12");
        click(signup, R.id.confirmSignUpButton);

        // The server's field error is shown as a toast of the form "Field: message" ending in a
        // newline.
        assertEquals("Username: has already been taken\n", toast());
        assertNull(WamoApplication.instance().getCurrentUser());
        // No started activity means the screen stays on sign-up.
        assertNull(nextStarted(signup));
    }

    // ------------------------------------------------------------------ A2 log in

    @Test
    public void logInWithUserNameAndPasswordStoresTheUserAndGoesHome() throws Exception {
        // signedInUser creates the account on the server, and clearing the current user forces a
        // real login through the screen.
        int id = signedInUser("bob").getId();
        WamoApplication.instance().setCurrentUser(null);
        WamoApplication.instance().setInfoShown(true);
        MainActivity main = start(MainActivity.class);
        click(main, R.id.buttonSignIn);
        LoginActivity login = start(LoginActivity.class, nextStarted(main));
        // The spaces around the user name must be trimmed for the login to match.
        type(login, R.id.userName, " bob ");
        type(login, R.id.password, "secret12");
        click(login, R.id.loginButton);

        assertStarts(HomeActivity.class, started(login));
        User current = WamoApplication.instance().getCurrentUser();
        assertEquals(id, (int) current.getId());
        // The email comes from the server's login answer and must reach both the current user and
        // the stored row.
        assertEquals("bob@example.com", current.getEmail());
        assertEquals("bob@example.com", storedUsers(id).get(0).getEmail());
        // The login screen finishes itself, so Back from Home does not return to it.
        assertTrue(login.isFinishing());
    }

    /**
     * Installs ToastWithViewShadow for this test because the login-failed warning restyles its
     * toast through getView.
     */
    @Test
    @Config(shadows = ToastWithViewShadow.class)
    public void logInWithAWrongPasswordShowsLoginFailed() throws Exception {
        signedInUser("bob");
        WamoApplication.instance().setCurrentUser(null);
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.userName, "bob");
        type(login, R.id.password, "wrong");
        click(login, R.id.loginButton);

        assertEquals(login.getString(R.string.login_failed), toast());
        assertNull(WamoApplication.instance().getCurrentUser());
        assertNull(nextStarted(login));
    }

    @Test
    public void logInToAServerThatStopsAnsweringGivesUp() throws Exception {
        User user = account("bob");
        // A server socket bound to the live server's port accepts connections but is never read or
        // answered, so the login connects and then waits for a reply that never comes.
        try (ServerSocket silent = new ServerSocket(8481)) {
            // With the live-server flag on, requests go to localhost:8481, the port bound above.
            WamoApplication.instance().setUseLiveServer(true);
            // The login runs in a FutureTask on its own thread so the test can bound the wait. If
            // the client never gives up, get throws TimeoutException, which is not caught and
            // fails the test. The client's own failure surfaces as ExecutionException, which the
            // test expects.
            FutureTask<Void> login = new FutureTask<>(() -> {
                users().loginUser(user);
                return null;
            });
            new Thread(login).start();
            try {
                login.get(30, TimeUnit.SECONDS);
                // Reaching this line means loginUser returned normally against a server that never
                // answered, which counts as a failure.
                assertTrue("logged in to a silent server", false);
            } catch (ExecutionException expected) {
            }
        } finally {
            // Reset in finally so that later tests use the default server even when this one
            // fails.
            WamoApplication.instance().setUseLiveServer(false);
        }
    }

    // ------------------------------------------------------------------ A3 Facebook login

    @Test
    public void facebookButtonStartsTheSdksLoginAndTheSdksResultReachesTheUserService() throws Exception {
        // Declaring the ad-id service action unbindable makes Robolectric's bindService return
        // false for it, so the SDK's attempt to bind that service fails at once.
        shadowOf(app()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        WamoApplication.instance().setInfoShown(true);
        MainActivity main = start(MainActivity.class);
        click(main, R.id.facebookLoginButton);

        ShadowActivity.IntentForResult[] login = new ShadowActivity.IntentForResult[1];
        // The SDK starts its login activity after the click handler, so the test polls and keeps
        // the found request in a one-element array.
        waitFor("the Facebook login", () -> (login[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        assertStarts(FacebookActivity.class, login[0].intent);
        // The request extra is the SDK's login request. sdkCall reads its permissions by
        // reflection, with access checks turned off.
        Parcelable request = login[0].intent.getParcelableExtra("request");
        // The permissions asked for must equal the app's basic permission array. The set
        // comparison ignores order and duplicates.
        Set<String> permissions = new HashSet<>(Arrays.asList(main.getResources().getStringArray(R.array.facebook_basic_permission_list)));
        assertEquals(permissions, sdkCall(request, "getPermissions"));

        // Facebook's servers can't be reached: the SDK's own result for a granted login stands in for FacebookActivity's answer.
        AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), "1001", permissions, null, null, null, null);
        // createTokenResult is invoked with a null receiver, so it is a static factory. Called
        // with the original request and the token, it builds the Parcelable result the SDK's login
        // activity hands back.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        // The result is placed under the extra key that the SDK reads when it handles the activity
        // result.
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
        // Graph can't be reached from here; the SDK's own request log shows the /me request sent and its answer.
        FacebookSdk.setIsDebugEnabled(true);
        // With debug mode and REQUESTS logging on, the SDK writes each request and response to the
        // log, and ShadowLog captures them for the wait below.
        FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
        // Delivering RESULT_OK for the recorded intent runs MainActivity's onActivityResult with
        // the built data.
        shadowOf(main).receiveResult(login[0].intent, Activity.RESULT_OK, data);

        // FacebookLoginActivity handed the result to completeFacebookLogin, which keeps the token for the Graph /me request.
        Object userService = field(FacebookLoginActivity.class, "userService").get(main);
        // The token is read from the user service's private field. The identity comparison passes
        // only for the very AccessToken object created above.
        Field facebookToken = field(userService.getClass(), "facebookToken");
        waitFor("the token handed to the user service", () -> get(facebookToken, userService) == token);
        // The app's /me asks for no fields (the SDK's own profile request does); an error answer follows it.
        waitFor("the /me request and its answer", () -> {
            // The log is scanned from the start for the app's /me line. sent stops at the first
            // match, or at the log size when there is none.
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            int sent = 0;
            while (sent < logs.size() && !logs.get(sent).msg.contains("/v2.4/me?access_token=ACCESS_TOKEN_REMOVED&format=json")) sent++;
            // Only logs after that request count. When nothing matched, sent equals the size, the
            // sublist is empty and the condition stays false, so waiting continues. Math.min keeps
            // subList in range.
            return logs.subList(Math.min(sent, logs.size()), logs.size()).stream().anyMatch(log -> log.tag.equals("FacebookSDK.Response"));
        });
        // The /me answer was an error, so nobody was signed in.
        assertNull(WamoApplication.instance().getCurrentUser());
    }

    @Test
    public void facebookButtonOfflineShowsNoInternetAndOpensNoLogin() {
        WamoApplication.instance().setInfoShown(true);
        MainActivity main = start(MainActivity.class);
        // Going offline after the screen has started means only the button press meets the missing
        // connection.
        setOnline(false);
        click(main, R.id.facebookLoginButton);

        assertEquals(main.getString(R.string.no_internet_connection_provided), toast());
        // No recorded start-for-result means the SDK's login screen never opened.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
        // The wait expects the content frame to be back to a single child, meaning the progress
        // overlay is gone.
        waitFor("the progress overlay hidden", () -> content.getChildCount() == 1);
    }

    private static Object sdkCall(Object target, String method) throws Exception {
        // getDeclaredMethod looks only at the target's own class, so an inherited method is not
        // found and NoSuchMethodException is thrown.
        Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // Only the given class is searched, so callers pass the declaring class, for example
        // FacebookLoginActivity for userService rather than MainActivity.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Wraps the checked IllegalAccessException so the read can sit in an expression lambda.
     * field() has already turned access checks off.
     */
    private static Object get(Field f, Object target) {
        try {
            return f.get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    // ------------------------------------------------------------------ A4 log out

    @Test
    public void logOutFromMyProfileSignsOutOnTheServerAndReturnsToMain() throws Exception {
        User user = signedInUser("cat");
        MyProfileActivity profile = openMyProfile();
        click(profile, R.id.logoutButton);

        Intent main = started(profile);
        assertStarts(MainActivity.class, main);
        // FLAG_ACTIVITY_CLEAR_TOP makes Android drop the activities above MainActivity, so Back
        // cannot return to the signed-in screens.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertNull(WamoApplication.instance().getCurrentUser());
        // The old user object still carries its token. A refused request shows that the server
        // ended the session.
        try {
            users().getUser(user, user.getId());
            assertTrue("the old token still works", false);
        } catch (ActionFailedException expected) {
        }
    }

    @Test
    public void logOutStillSignsOutLocallyWhenTheServerRefuses() throws Exception {
        User user = signedInUser("cat");
        MyProfileActivity profile = openMyProfile();
        users().signOutUser(user); // the session has already ended on the server
        click(profile, R.id.logoutButton);

        // Even though the server refuses the sign-out, the app returns to Main and clears the
        // current user.
        assertStarts(MainActivity.class, started(profile));
        assertNull(WamoApplication.instance().getCurrentUser());
    }

    // ------------------------------------------------------------------ A5, A6 forgotten password

    @Test
    public void forgottenPasswordPinResetsThePasswordAndLogsIn() throws Exception {
        int id = signedInUser("dan").getId();
        WamoApplication.instance().setCurrentUser(null);
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.forgottenPassword);
        ForgottenPasswordInitialActivity ask = start(ForgottenPasswordInitialActivity.class, nextStarted(login));
        // The padded address checks trimming, since the server only knows the bare address.
        type(ask, R.id.emailAddress, " dan@example.com ");
        click(ask, R.id.okButton);
        Intent next = nextStarted(ask);
        assertStarts(ForgottenPasswordResetActivity.class, next);
        // The ask screen finishes as the reset screen starts, so Back from the reset skips it.
        assertTrue(ask.isFinishing());

        ForgottenPasswordResetActivity reset = start(ForgottenPasswordResetActivity.class, next);
        // The PIN is taken from the test server's record for the address, where a user would read
        // it from the email.
        type(reset, R.id.pin, server.pinFor("dan@example.com"));
        type(reset, R.id.newPassword, "newpass1");
        type(reset, R.id.confirmPassword, "newpass1");
        click(reset, R.id.okButton);

        // A correct PIN resets the password, shows the updated toast, signs the user in and opens
        // Home.
        assertStarts(HomeActivity.class, nextStarted(reset));
        assertEquals(reset.getString(R.string.password_updated), toast());
        User current = WamoApplication.instance().getCurrentUser();
        assertEquals(id, (int) current.getId());
        // There is still one stored row, so signing in after the reset updated the existing row
        // instead of adding one.
        assertEquals(1, storedUsers(id).size());
        User again = new User();
        again.setUserName("dan");
        again.setPassword("newpass1");
        // loginUser fills the id into the object it is given. Logging in with the new password
        // shows the server saved it.
        users().loginUser(again);
        assertEquals(id, (int) again.getId());
    }

    @Test
    public void forgottenPasswordForAnUnknownAddressSaysEmailNotFound() {
        ForgottenPasswordInitialActivity ask = start(ForgottenPasswordInitialActivity.class);
        type(ask, R.id.emailAddress, "nobody@example.com");
        click(ask, R.id.okButton);

        assertEquals(ask.getString(R.string.email_address_unknown), toast());
        // An unknown address gives the email-unknown message and no next screen.
        assertNull(nextStarted(ask));
    }

    @Test
    public void forgottenPasswordOfflineSaysNoInternetNotEmailNotFound() {
        ForgottenPasswordInitialActivity ask = start(ForgottenPasswordInitialActivity.class);
        // Offline is set after the screen starts, so the failed request must be reported as a
        // missing connection, not as an unknown address.
        setOnline(false);
        type(ask, R.id.emailAddress, "dan@example.com");
        click(ask, R.id.okButton);

        assertEquals(ask.getString(R.string.no_internet_connection_provided), toast());
        assertNull(nextStarted(ask));
    }

    @Test
    public void resetWithAWrongPinOrMismatchedPasswordsSaysSoAndLogsNobodyIn() throws Exception {
        signedInUser("dan");
        WamoApplication.instance().setCurrentUser(null);
        // forgottenPassword issues a PIN on the server without the first screen, so the reset
        // screen can be started directly.
        users().forgottenPassword("dan@example.com");
        // Picks a PIN that cannot be the issued one: 0001 if the issued PIN is 0000, and 0000
        // otherwise.
        String wrong = server.pinFor("dan@example.com").equals("0000") ? "0001" : "0000";
        ForgottenPasswordResetActivity reset = start(ForgottenPasswordResetActivity.class);
        type(reset, R.id.pin, wrong);
        type(reset, R.id.newPassword, "newpass1");
        type(reset, R.id.confirmPassword, "newpass1");
        click(reset, R.id.okButton);

        assertEquals(reset.getString(R.string.pin_invalid), toast());

        // with the right PIN, password errors come back as field lines and the PIN stays usable
        type(reset, R.id.pin, server.pinFor("dan@example.com"));
        // Only the confirmation changes, while the new password stays newpass1, so the server's
        // sole error is the mismatch.
        type(reset, R.id.confirmPassword, "other");
        click(reset, R.id.okButton);
        // The earlier pin-invalid toast is still the latest one, so the test waits for a toast
        // starting with the field name before comparing.
        waitFor("the field error", () -> ShadowToast.getTextOfLatestToast().startsWith("Password confirmation"));
        assertEquals("Password confirmation: doesn't match Password\n", toast());
        // The PIN is still on record after a failed attempt, so the user can correct the passwords
        // and try again.
        assertNotNull(server.pinFor("dan@example.com"));
        assertNull(WamoApplication.instance().getCurrentUser());
        assertNull(nextStarted(reset));
    }

    // ------------------------------------------------------------------ A7 change password

    @Test
    public void changePasswordFromMyProfileSavesTheNewPassword() throws Exception {
        signedInUser("eve");
        MyProfileActivity profile = openMyProfile();
        click(profile, R.id.changePasswordButton);
        ChangePasswordActivity change = start(ChangePasswordActivity.class, nextStarted(profile));
        // secret12 is the password the login tests also use for signedInUser accounts.
        type(change, R.id.currentPassword, "secret12");
        type(change, R.id.newPassword, "newpass1");
        type(change, R.id.confirmPassword, "newpass1");
        click(change, R.id.saveButton);

        // Finishing the screen is the visible sign that the server accepted the change.
        waitFor("the screen to close", change::isFinishing);
        User again = new User();
        again.setUserName("eve");
        again.setPassword("newpass1");
        // Getting a token when logging in with the new password shows the server changed it.
        users().loginUser(again);
        assertNotNull(again.getAuthToken());
    }

    @Test
    public void changePasswordWithAWrongCurrentPasswordShowsAnErrorAndStays() throws Exception {
        signedInUser("eve");
        ChangePasswordActivity change = start(ChangePasswordActivity.class);
        type(change, R.id.currentPassword, "wrong");
        type(change, R.id.newPassword, "newpass1");
        type(change, R.id.confirmPassword, "newpass1");
        click(change, R.id.saveButton);

        // The refusal comes back as a field error line for the existing password.
        assertEquals("Existing password: is invalid\n", toast());
        // The screen stays open so the entry can be corrected.
        assertTrue(!change.isFinishing());
    }

    // ------------------------------------------------------------------ A8 edit profile

    @Test
    public void editProfileSavesEveryFieldAndThePhotoAndShowsThemAgain() throws Exception {
        User user = new User();
        user.setUserName("fay");
        user.setEmail("fay@example.com");
        user.setPassword("secret12");
        user.setPasswordConfirmation("secret12");
        // Opted-in is set here and nothing on the profile form touches it, so the save must keep
        // it true.
        user.setOptedIn(true);
        users().signUpUser(user);
        WamoApplication.instance().setCurrentUser(user);

        MyProfileActivity profile = openMyProfile();
        // The trailing space checks trimming: the reloaded form shows the name without it.
        type(profile, R.id.firstName, "Fay ");
        type(profile, R.id.lastName, "Moss");
        type(profile, R.id.userName, "faym");
        type(profile, R.id.emailAddress, "faym@example.com");
        type(profile, R.id.bio, "likes hats");
        RadioGroup gender = (RadioGroup) profile.findViewById(R.id.gender);
        // The third radio button, index 2, is later read back both as female and as checked index
        // 2.
        gender.getChildAt(2).performClick();
        ((Spinner) profile.findViewById(R.id.location)).setSelection(3);
        click(profile, R.id.dobField);
        Dialog slider = ShadowDialog.getLatestDialog();
        ((DatePicker) find(slider.getWindow().getDecorView(), DatePicker.class::isInstance)).updateDate(1990, 4, 5);
        // Clicks the first Button found in the dialog's view tree to accept the chosen date.
        find(slider.getWindow().getDecorView(), Button.class::isInstance).performClick();
        // DatePicker counts months from zero, so month 4 is May. Day and month are both 05, so the
        // expected text does not depend on field order.
        assertEquals("05/05/1990", text(profile, R.id.dobField));

        takePhoto(profile);
        // Once a photo is set, the add-photo prompt is hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.addPhoto).getVisibility());

        click(profile, R.id.saveButton);
        // The screen finishes once the save is done, so the server holds the new values after this
        // wait.
        waitFor("the profile to be saved", profile::isFinishing);
        User saved = users().getUser(user, user.getId());
        assertEquals("faym", saved.getUserName());
        assertEquals("female", saved.getGender());
        // The county is saved as the text at position 3 of county_array, not as the index.
        assertEquals(profile.getResources().getStringArray(R.array.county_array)[3], saved.getCounty());
        assertTrue(saved.isOptedIn());
        // A photo URL on the server shows that the JPEG from takePhoto was uploaded.
        assertNotNull(saved.getProfilePhotoUrl());
        assertEquals("faym", storedUsers(user.getId()).get(0).getUserName());

        // Reopening the profile rebuilds the form from the saved user, so each check below is a
        // full round trip.
        MyProfileActivity again = openMyProfile();
        assertEquals("Fay", text(again, R.id.firstName));
        assertEquals("Moss", text(again, R.id.lastName));
        assertEquals("faym", text(again, R.id.userName));
        assertEquals("faym@example.com", text(again, R.id.emailAddress));
        assertEquals("likes hats", text(again, R.id.bio));
        // The gender view is the app's RadioGroupHelper, whose indexOfCheckedButton maps the saved
        // female value back to button 2.
        assertEquals(2, ((com.calvoria.android.wamo.helpers.RadioGroupHelper) again.findViewById(R.id.gender)).indexOfCheckedButton());
        assertEquals(3, ((Spinner) again.findViewById(R.id.location)).getSelectedItemPosition());
        assertEquals("05/05/1990", text(again, R.id.dobField));
        assertEquals(View.GONE, again.findViewById(R.id.addPhoto).getVisibility());
    }

    @Test
    public void profileSaveUnderALocaleWithOtherDigitsReachesTheServer() throws Exception {
        User user = signedInUser("ida");
        user.setBio("likes hats");
        Locale locale = Locale.getDefault();
        // The default locale is switched to Arabic (Egypt), whose default digits are not ASCII,
        // and the save must still reach the server.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            users().updateUser(user);
        } finally {
            // Restored in finally because the default locale is shared by the whole JVM and every
            // later test.
            Locale.setDefault(locale);
        }
        assertEquals("likes hats", users().getUser(user, user.getId()).getBio());
    }

    @Test
    public void backFromMyProfileDropsThePendingPhotoUnsaved() throws Exception {
        User user = signedInUser("hal");
        MyProfileActivity profile = openMyProfile();
        takePhoto(profile);
        // The photo is held on the current user in memory until the profile is saved.
        assertNotNull(WamoApplication.instance().getCurrentUser().getProfilePhoto());
        click(profile, R.id.navigationBack);

        assertTrue(profile.isFinishing());
        // Going back clears the pending photo from the current user, and the server still has no
        // photo URL.
        assertNull(WamoApplication.instance().getCurrentUser().getProfilePhoto());
        assertNull(users().getUser(user, user.getId()).getProfilePhotoUrl());
    }

    // ------------------------------------------------------------------ A9 server switch

    @Test
    public void serverSwitchSignsOutAndSendsTheNextRequestsToTheOtherServer() throws Exception {
        // A second API server bound to port 8481 plays the live server. The base URL check below
        // shows the app points there after the switch.
        ApiServer live = ApiServer.start(8481);
        try {
            User user = signedInUser("gus");
            MyProfileActivity profile = openMyProfile();
            View toggle = profile.findViewById(R.id.apiToggle);
            assertEquals(View.VISIBLE, toggle.getVisibility());
            // Pressing the toggle signs the user out, switches servers and returns to Main.
            click(profile, R.id.apiToggle);

            assertStarts(MainActivity.class, nextStarted(profile));
            assertNull(WamoApplication.instance().getCurrentUser());
            assertEquals("http://localhost:8481", WamoApplication.instance().getBaseServiceUrl());
            // A fresh DatabaseHelper reads application row 1 from the database, showing that the
            // switch was stored and not only held in memory.
            assertTrue(new com.calvoria.android.wamo.DatabaseHelper(app()).getWamoApplicationDao().queryForId(1).useLiveServer());

            User other = new User();
            other.setUserName("gus");
            other.setEmail("gus@example.com");
            other.setPassword("secret12");
            other.setPasswordConfirmation("secret12");
            // Signing up the same name succeeds only if the request reaches a server that has no
            // such user.
            users().signUpUser(other); // "gus" is taken on the first server only
            users().forgottenPassword("gus@example.com");
            // The PIN exists on the live server and not on the first one, so the
            // forgotten-password request went to the live server.
            assertNotNull(live.pinFor("gus@example.com"));
            assertNull(server.pinFor("gus@example.com"));

            // Back on the first server, the old token is refused, showing that the switch signed
            // the user out there too.
            WamoApplication.instance().setUseLiveServer(false);
            try {
                users().getUser(user, user.getId());
                assertTrue("still signed in on the first server", false);
            } catch (ActionFailedException expected) {
            }
        } finally {
            WamoApplication.instance().setUseLiveServer(false);
            // Stopped in finally so port 8481 is free again for the silent-socket test.
            live.stop();
        }
    }
}
