/*
 * Shows a change-password form with current, new and confirm fields, where submitting the confirm
 * field is tied to the save button. Pressing save runs a task behind a progress bar that sends the
 * current user and the three field texts to the user service. The activity finishes when the call
 * returns normally. A FORBIDDEN failure shows a dedicated current-password message, and any other
 * ActionFailedException goes to the view helper.
 */
package com.calvoria.android.wamo.activities;

import android.content.Context;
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
import com.calvoria.android.wamo.enums.APIResponseCode;
import com.calvoria.android.wamo.services.ActionFailedException;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import java.util.concurrent.Callable;

import roboguice.inject.InjectView;

public class ChangePasswordActivity extends BaseActivity {

    @InjectView(R.id.navigationBack)
    private ImageButton navigationBack;

    @InjectView(R.id.pageNameText)
    private TextView pageNameText;

    @InjectView(R.id.saveButton)
    private Button saveButton;

    @InjectView(R.id.currentPassword)
    private EditText currentPassword;

    @InjectView(R.id.newPassword)
    private EditText newPassword;

    @InjectView(R.id.confirmPassword)
    private EditText confirmPassword;

    @Inject
    private IUserService userService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_change_password);
        // The helper calls chain, so one statement sets the title, the back button, all three
        // fields and the submit link from the confirm field to saveButton.
        viewHelper.setPageName(pageNameText, R.string.change_password)
                .hookUpBackButton(navigationBack, this)
                .prepareFormField(currentPassword)
                .prepareFormField(newPassword)
                .prepareFormField(confirmPassword)
                .markFormFieldToSubmit(confirmPassword, saveButton);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field texts are read inside the task, so they hold whatever was typed when
                // the task runs.
                startTaskWithProgressBar(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // Only ActionFailedException is caught here. Any other exception leaves
                        // call(), which is declared to throw Exception.
                        try {
                            userService.changePassword(WamoApplication.instance().getCurrentUser(),
                                                        currentPassword.getText().toString(),
                                                        newPassword.getText().toString(),
                                                        confirmPassword.getText().toString());
                            // This is reached only if changePassword returns without throwing, so
                            // a failed change keeps the form open.
                            finish();
                        } catch (ActionFailedException ex) {
                            // FORBIDDEN is taken to mean the current password was rejected, so it
                            // gets its own message. Any other code goes to the shared handler
                            // instead.
                            if (ex.getResponseCode() == APIResponseCode.FORBIDDEN) {
                                Context context = getApplicationContext();
                                String currentPwIncorrectText = context.getResources().getString(R.string.current_password_invalid);
                                viewHelper.showMessage(currentPwIncorrectText, true);
                            } else {
                                viewHelper.handleException(ex);
                            }
                        }
                        // The task has no result. The Void return only satisfies Callable.
                        return null;
                    }
                });
            }
        });
    }
}
