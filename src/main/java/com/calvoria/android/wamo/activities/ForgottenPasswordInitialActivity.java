/*
 * Collects an email address and asks the user service to start a password reset for it, then moves
 * on to the reset screen. The view helper sets the title, prepares the email field, makes the
 * keyboard's submit action press OK and wires the back button. The screen only moves on when the
 * service call returns without a ServiceException; otherwise the helper reports the error and the
 * form stays open.
 */
package com.calvoria.android.wamo.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.base.BaseActivity;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import roboguice.inject.InjectView;

public class ForgottenPasswordInitialActivity extends BaseActivity
{
    @Inject private IUserService userService;

    @InjectView(R.id.pageNameText) private TextView pageNameText;
    @InjectView(R.id.okButton) private Button okButton;
    @InjectView(R.id.navigationBack) private ImageButton navigationBack;
    @InjectView(R.id.emailAddress) private EditText emailAddressField;

    @Inject
    public ForgottenPasswordInitialActivity()
    {
        // Set to false, as on the reset screen, so the inherited loggedInUserRequired flag does
        // not apply to this screen.
        loggedInUserRequired = false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_forgotten_password1);

        viewHelper.setPageName(pageNameText, R.string.forgotten_password_title).
                prepareFormField(emailAddressField).
                markFormFieldToSubmit(emailAddressField, okButton).
                hookUpBackButton(navigationBack, this);

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                try
                {
                    // Leading and trailing spaces are trimmed before the address is sent, and the
                    // call runs directly inside the click handler.
                    userService.forgottenPassword(emailAddressField.getText().toString().trim());

                    // move on to the next page
                    startActivity(ForgottenPasswordResetActivity.class);
                    // Finishing removes this form from the back stack, so going back from the
                    // reset screen does not land here again.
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
