package com.calvoria.android.wamo.activities.base;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import roboguice.inject.InjectView;

/**
 * Base for the screen that offers the Facebook login. The subclass starts the login through
 * userService.initiateFaceBookLogin(this); the Facebook SDK's answer comes back through
 * onActivityResult, and a successful one is handed to userService.completeFacebookLogin, which
 * reports to onSuccessfulFacebookLogin or onFailedFacebookLogin. A cancelled login goes to
 * onCancelledFacebookLogin. The callbacks may run on a worker thread.
 */
public abstract class FacebookLoginActivity extends BaseActivity {

    /**
     * A plain button: the subclass starts the login itself when it is clicked.
     */
    @InjectView(R.id.facebookLoginButton)
    protected Button facebookLoginButton;
    @Inject
    protected IUserService userService;

    private CallbackManager callbackManager;

    /**
     * Clears loggedInUserRequired, since this is the screen where a user signs in.
     */
    public FacebookLoginActivity() {
        loggedInUserRequired = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The SDK must be initialised before LoginManager is used; a second call does nothing.
        FacebookSdk.sdkInitialize(getApplicationContext());
        super.onCreate(savedInstanceState);

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                userService.completeFacebookLogin(loginResult, FacebookLoginActivity.this);
            }

            @Override
            public void onCancel() {
                onCancelledFacebookLogin();
            }

            @Override
            public void onError(FacebookException e) {
                onFailedFacebookLogin(e);
            }
        });
    }

    /**
     * The Facebook login answers here; BaseActivity still gets every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public abstract void onSuccessfulFacebookLogin(User user);

    public abstract void onFailedFacebookLogin(FacebookException e);

    public abstract void onCancelledFacebookLogin();
}
