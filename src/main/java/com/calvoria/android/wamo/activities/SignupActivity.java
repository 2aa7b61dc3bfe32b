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

/**
 * This activity is in charge of user registration. It collects the required information for a
 * new user and communicates with the remote datastore to save the account.
 *	
 */
public class SignupActivity extends BaseActivity {
	
	/**
	 * The {@link IUserService} to communicate with the Wamo datastore.
	 */
	@Inject
	private IUserService userService;
	
	/**
	 * The firstName {@link EditText} field.
	 */
	@InjectView( R.id.firstName )
	private EditText firstNameField;
	
	/**
	 * The lastName {@link EditText} field.
	 */
	@InjectView( R.id.lastName )
	private EditText lastNameField;
	
	/**
	 * The emailAddress {@link EditText} field.
	 */
	@InjectView( R.id.emailAddress )
	private EditText emailAddressField;
	
	/**
	 * The userName {@link EditText} field.
	 */
	@InjectView( R.id.userName )
	private EditText userNameField;
	
	/**
	 * The password {@link EditText} field.
	 */
	@InjectView( R.id.password )
	private EditText passwordField;
	
	/**
	 * The passwordConfirmation {@link EditText} field.
	 */
	@InjectView( R.id.passwordConfirmation )
	private EditText confirmPasswordField;
	
	/**
	 * The submit form {@link Button}.
	 */
	@InjectView( R.id.confirmSignUpButton )
	private Button signupButton;
	
	@InjectView( R.id.signupFormContainer )
	private View signupForm;
	
	/**
	 * The back {@link ImageButton}.
	 */
	@InjectView( R.id.navigationBack )
	private ImageButton navigationBack;
	
	/**
	 * The page name {@link TextView}.
	 */
	@InjectView( R.id.pageNameText )
	private TextView pageNameText;
	
	/**
	 * The {@link User} being created.
	 */
	private User user = new User();
	
	/**
	 * Constructor for the class.
	 */
	@Inject
	public SignupActivity() {
		// Sign-up must be reachable without a logged-in user. The flag is set in the constructor
		// so it is already in place when onCreate runs.
		this.loggedInUserRequired = false;
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		// The views are used only after setContentView below.
		super.onCreate( savedInstanceState );
		// Layout
		this.setContentView( R.layout.screen_signup );
		// Prepare form
		this.viewHelper
			.setPageName( this.pageNameText, R.string.signup )
			.prepareFormField( this.firstNameField )
			.prepareFormField( this.lastNameField )
			.prepareFormField( this.emailAddressField )
			.prepareFormField( this.userNameField )
			.preparePasswordField( this.passwordField )
			.preparePasswordField( this.confirmPasswordField )
			.markFormFieldToSubmit( this.confirmPasswordField, this.signupButton )
			.hookUpBackButton( navigationBack, this );
		
		// Button listener to process the request to sign up an user.
		signupButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				// Get the user data and invoke the userservice to create the user.
				user.setFirstName( firstNameField.getText().toString().trim() );
				// Name, email and user name are trimmed, so leading or trailing spaces are not
				// stored.
				user.setLastName( lastNameField.getText().toString().trim() );
				user.setEmail( emailAddressField.getText().toString().trim() );
				user.setUserName( userNameField.getText().toString().trim() );
				// Passwords are not trimmed, so whitespace counts toward the password and its
				// confirmation.
				user.setPassword( passwordField.getText().toString() );
				user.setPasswordConfirmation( confirmPasswordField.getText().toString() );
				
				// The fields are read on the UI thread before the task starts. Only the service
				// call and what follows run inside the task.
				startTaskWithProgressBar(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						// Save the user in the service and grant a brand new life to him (SET HIM AS LOGGED IN)
						userService.signUpUser( user );
						// The current user is set only after signUpUser returns. If it throws, no
						// user is set and no navigation happens.
						WamoApplication.instance().setCurrentUser( user );
						// These flags are cleared so a new account sees the info and brands
						// screens.
						WamoApplication.instance().setInfoShown(false);
						WamoApplication.instance().setBrandsScreenShown(false);
						Intent i = new Intent(SignupActivity.this, WelcomeActivity.class);
						WamoApplication.instance().trackEvent( "Sign Up", "Button Tapped", "Sign Me Up" );
						startActivity(i);
						return null;
					}
				});
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A user who is already logged in, for example on returning here after sign-up, is sent
		// straight to home.
		if ( activityHelper.isLoggedInUser() ) {
			// Take the user to the home screen.
			Intent intent = new Intent( this, HomeActivity.class );
			startActivity( intent );
		}
	}

}
