/*
 * Signs a user in with a user name and password. onCreate sets up the form through viewHelper's
 * chained calls and links the forgotten-password screen. The login button builds a User from the
 * fields, then a progress-bar task logs in and refreshes that user. Only after both succeed does
 * it set the user as the application's current user on the UI thread, open HomeActivity and finish
 * this screen.
 */
package com.calvoria.android.wamo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.base.BaseActivity;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import java.util.concurrent.Callable;

import roboguice.inject.InjectView;

public class LoginActivity extends BaseActivity {

    @InjectView(R.id.userName)
    private EditText userNameField;
    @InjectView(R.id.password)
    private EditText passwordField;
    @InjectView(R.id.loginButton)
    private Button loginButton;
    @InjectView(R.id.navigationBack)
    private ImageButton navigationBack;
    @InjectView(R.id.pageNameText)
    private TextView pageNameText;
    @Inject
    private IUserService userService;
    @InjectView(R.id.forgottenPassword)
    private TextView forgottenPasswordLink;

    @Inject
    public LoginActivity() {
        // Clears the inherited loggedInUserRequired flag for this sign-in screen.
        loggedInUserRequired = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_login);

        viewHelper.setPageName(pageNameText, R.string.login)
                .prepareFormField(userNameField)
                .preparePasswordField(passwordField)
                .markFormFieldToSubmit(passwordField, loginButton)
                .hookUpBackButton(navigationBack, this);
        forgottenPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ForgottenPasswordInitialActivity.class);
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final User user = new User();
                // The user name is trimmed, but the password is used exactly as typed, so leading
                // or trailing spaces count.
                user.setUserName(userNameField.getText().toString().trim());
                user.setPassword(passwordField.getText().toString());
                startTaskWithProgressBar(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // If loginUser or refreshUser throws, the runnable is never posted. The
                        // current user then stays unchanged and this screen stays open, with the
                        // exception left to startTaskWithProgressBar.
                        userService.loginUser(user);
                        userService.refreshUser(user);
                        LoginActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                WamoApplication.instance().setCurrentUser(user);
                                startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                                finish();
                            }
                        });
                        return null;
                    }
                });
            }
        });
    }
}
