/*
 * Completes a password reset by handing the user service a pin together with a new password typed
 * twice. A successful reset returns a User, which is stored as the application's current user
 * before a message is shown, the home screen opens and this screen finishes. A ServiceException at
 * any step leaves the form open and is reported through the view helper. The keyboard's submit
 * action on the confirmation field presses OK, and both password fields are set up by the helper
 * as password inputs.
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
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class ForgottenPasswordResetActivity extends BaseActivity
{
    @Inject private IUserService userService;

    @InjectResource(R.string.password_updated) private String passwordUpdatedMessage;

    @InjectView(R.id.pageNameText) private TextView pageNameText;
    @InjectView(R.id.okButton) private Button okButton;
    @InjectView(R.id.navigationBack) private ImageButton navigationBack;
    @InjectView(R.id.pin) private EditText pinField;
    @InjectView(R.id.newPassword) private EditText newPasswordField;
    @InjectView(R.id.confirmPassword) private EditText confirmPasswordField;

    @Inject
    public ForgottenPasswordResetActivity()
    {
        // Set to false so this screen opens without a signed-in user; a user only becomes known
        // once resetPassword succeeds.
        loggedInUserRequired = false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_forgotten_password2);

        viewHelper.setPageName(pageNameText, R.string.reset_password).

                // pin number
                prepareFormField(pinField).

                // passwords
                preparePasswordField(newPasswordField).
                preparePasswordField(confirmPasswordField).

                // ensure keyboard 'done' button performs submit action
                markFormFieldToSubmit(confirmPasswordField, okButton).
                hookUpBackButton(navigationBack, this);

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                try
                {
                    // Only the pin is trimmed; both passwords are passed exactly as typed, so
                    // surrounding spaces count, and this method does not compare them itself.
                    final User user = userService.resetPassword(pinField.getText().toString().trim(), newPasswordField.getText().toString(), confirmPasswordField.getText().toString());

                    // remember the user
                    WamoApplication.instance().setCurrentUser(user);

                    // show message
                    viewHelper.showMessage(passwordUpdatedMessage, false);

                    // The current user is stored before HomeActivity starts, so it is already set
                    // when that screen is created.
                    final Intent intent = new Intent(ForgottenPasswordResetActivity.this, HomeActivity.class);
                    startActivity(intent);

                    finish();   // finish this activity
                }
                catch(final ServiceException ex)
                {
                    viewHelper.handleException(ex);
                }
            }
        });
    }
}
