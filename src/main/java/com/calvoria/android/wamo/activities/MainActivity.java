/*
 * Start screen that routes the user and offers the ways to sign in. A signed-in user is sent to
 * HomeActivity. Otherwise the screen shows sign-in, email sign-up and Facebook login, and opens
 * WelcomeActivity while the application reports its info as not shown. Every onCreate also starts
 * BackgroundApiService with the START command. Facebook login begins on a worker thread, and the
 * inherited success, failure and cancel callbacks finish it. On success, the user is stored, a
 * profile photo the server lacks is uploaded, a toast is shown and HomeActivity opens.
 */
package com.calvoria.android.wamo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.base.FacebookLoginActivity;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.BackgroundApiService;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;

import java.util.Set;
import java.util.concurrent.Callable;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class MainActivity extends FacebookLoginActivity {

    @InjectView(R.id.buttonSignIn)
    private Button signInButton;
    @InjectView(R.id.emailSignupButton)
    private ImageButton emailSignupButton;
    @InjectView(R.id.loginSignupFormContainer)
    private View loginOrSignupForm;

    @InjectResource(R.string.welcome_facebook_user)
    private String facebookUserGreeting;

    /** Set when onCreate has started HomeActivity, so the onResume that follows starts no second one. */
    private boolean homeStartedOnCreate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_splash_login_signup);
        // HomeActivity is started before the flag is set, so the onResume right after creation
        // skips a second start.
        if (activityHelper.isLoggedInUser()) {
            launchHomeActivityResuming(false);
            homeStartedOnCreate = true;
        }
        final Intent serviceIntent = new Intent(this, BackgroundApiService.class);
        serviceIntent.putExtra("command", BackgroundApiService.Commands.START);
        // The service is started on every onCreate, whether or not a user is signed in.
        startService(serviceIntent);

        emailSignupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(SignupActivity.class);
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(LoginActivity.class);
            }
        });
        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress bar shown here is hidden by the success, failure or cancel
                // callback, or below when the login can't start.
                showProgressBarOnTop();
                WamoApplication.getMultiThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            userService.initiateFaceBookLogin(MainActivity.this);
                        } catch (final Exception e) {
                            e.printStackTrace();
                            viewHelper.handleException(e);
                            hideProgressBarOnTop();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: if a user is signed in at creation, onCreate opens Home without flags and this
        // resume only clears the flag. A later resume with a signed-in user opens Home with
        // FLAG_ACTIVITY_NEW_TASK. A signed-out user whose info isn't shown gets WelcomeActivity.
        if (homeStartedOnCreate) {
            homeStartedOnCreate = false;
        } else if (activityHelper.isLoggedInUser()) {
            launchHomeActivityResuming(true);
        } else if (!WamoApplication.instance().isInfoShown()) {
            launchWelcomeActivity();
        }
    }

    private void launchWelcomeActivity() {
        final Intent intent = new Intent(this, WelcomeActivity.class);
        startActivity(intent);
    }

    /**
     * resuming true adds FLAG_ACTIVITY_NEW_TASK. onCreate and the Facebook success path pass
     * false.
     */
    private void launchHomeActivityResuming(Boolean resuming) {
        WamoApplication.instance().selectParseUserId();
        Intent intent = new Intent(this, HomeActivity.class);
        if (resuming) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
    }

    /**
     * Refreshes a clone rather than user, so the local profile photo on user isn't touched by the
     * server data. The result is true only when the server has no photo URL and the local user has
     * a photo. A failed clone returns false, so no upload is attempted.
     */
    private boolean userProfileImageNotKnownToServer(User user) throws ServiceException {
        boolean notKnown = false;
        User cloneUser;
        try {
            cloneUser = (User) user.clone();
        }catch (Exception e){
            return notKnown;
        }
        userService.refreshUser(cloneUser);

        if (cloneUser.getProfilePhotoUrl() == null && user.getProfilePhoto() != null){
            notKnown = true;
        }
        return notKnown;
    }

    @Override
    public void onSuccessfulFacebookLogin(final User user) {
        // hideProgressBarOnTop below runs on the calling thread right away, before this posted
        // runnable.
        WamoApplication.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                Profile profile = Profile.getCurrentProfile();
                WamoApplication.instance().setCurrentUser(user);
                if (user.isFacebookUser()) {
                    startTaskWithProgressBar(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            // The upload check runs as a background task, while Home is launched
                            // immediately after the task starts, without waiting for it. The local
                            // photo is cleared once the check completes without an exception.
                            if (userProfileImageNotKnownToServer(user)) {
                                userService.updateUser(user);
                                userService.refreshUser(user);
                            }
                            user.setProfilePhoto(null);
                            return null;
                        }
                    });
                }
                reportLoginStatus(profile);
                launchHomeActivityResuming(false);
            }
        });
        hideProgressBarOnTop();
    }

    /**
     * With no declined permissions, the greeting resource is formatted with the profile name.
     * Otherwise the toast lists the declined permissions.
     */
    private void reportLoginStatus(Profile profile) {
        String toastMessage;

        Set<String> missingPermissions = AccessToken.getCurrentAccessToken().getDeclinedPermissions();
        if (missingPermissions.isEmpty()) {
            toastMessage = String.format(facebookUserGreeting, profile.getName());
        } else {
            toastMessage = "Missing permissions: " + missingPermissions;
        }

        Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFailedFacebookLogin(final FacebookException e) {
        // The failure is logged at once, and the error is shown by posting to the UI handler.
        Log.e(this.getClass().getCanonicalName(), "Failed Facebook login", e);
        WamoApplication.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                viewHelper.handleException(e);
            }
        });
        hideProgressBarOnTop();
    }

    @Override
    public void onCancelledFacebookLogin() {
        hideProgressBarOnTop();
    }

}
