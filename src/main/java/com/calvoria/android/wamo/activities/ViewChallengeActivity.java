package com.calvoria.android.wamo.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.base.BaseActivity;
import com.calvoria.android.wamo.entities.Challenge;
import com.calvoria.android.wamo.enums.RequestCodes;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Activity that shows the details for an {@link Challenge}.
 * 
 *	
 */
public class ViewChallengeActivity extends BaseActivity {
	
	/**
	 * The {@link User} service. It's used to enter a {@link User} in a {@link Challenge}.
	 */
	@Inject
	private IUserService userService;
	
	/**
	 * The image for the challenge.
	 */
	@InjectView( R.id.itemImage )
	private SimpleDraweeView itemImage;
	
	/**
	 * The challenge name.
	 */
	@InjectView( R.id.itemName )
	private TextView itemName;
	
	/**
	 * The challenge description.
	 */
	@InjectView( R.id.itemDescription )
	private TextView itemDescription;
	
	/**
	 * The container of buttons to pick the emotion.
	 */
	@InjectView( R.id.emotionButtons )
	private LinearLayout emotionButtons;
	
	/**
	 * The container of the emotion buttons.
	 */
	@InjectView( R.id.emotionButtonContainer )
	private RelativeLayout emotionButtonContainer;
	
	/**
	 * The {@link TextView} for the page's name.
	 */
	@InjectView( R.id.pageNameText )
	private TextView pageName;
	
	/**
	 * The selected {@link Challenge} to display.
	 */
	private Challenge challenge;
	
	/**
	 * The button that allows the user to enter a challenge.
	 */
	@InjectView( R.id.buttonEnterChallenge )
	private Button enterChallengeButton;
	
	/**
	 * The string that contains the format for a price.
	 */
	@InjectResource( R.string.price_format )
	private String priceFormat;
	
	/**
	 * The string that contains the format for a lcoation.
	 */
	@InjectResource( R.string.location_format )
	private String locationFormat;
	
	/**
	 * The string that contains the "Grab From" string.
	 */
	@InjectResource( R.string.where_to_grab_from )
	private String grabFrom;
	
	/**
	 * The string that contains the "Camera" string.
	 */
	@InjectResource( R.string.camera )
	private String camera;
	
	/**
	 * The string that contains the "Web" string.
	 */
	@InjectResource( R.string.web )
	private String web;
	
	/**
	 * The back button.
	 */
	@InjectView( R.id.navigationBack )
	private ImageButton navigationBack;
	
	/**
	 * {@link TextView} to show messages.
	 */
	@InjectView( R.id.textChallengeMessage )
	private TextView textChallengeMessage;
	/*
	 * (non-Javadoc)
	 * @see com.calvoria.android.wamo.activities.base.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		this.setContentView( R.layout.screen_view_challenge );
		viewHelper.hookUpBackButton( navigationBack, this );
		
		Intent intent = getIntent();
		// A missing "challenge" extra makes the activity finish instead of showing the screen.
		challenge = (Challenge) intent.getSerializableExtra( "challenge" );
		// The emotion buttons and the message start hidden. onResume decides which controls to
		// show.
		emotionButtons.setVisibility( View.GONE );
		textChallengeMessage.setVisibility( View.GONE );
		if ( challenge == null ) {
			// Missing selected challenge. Go back
			finish();
		} else {
			// Button listener for challenge entry (Entering the challenge takes the user
			// to the grab from web screen.)
			enterChallengeButton.setOnClickListener( new View.OnClickListener() {				
				@Override
				public void onClick( View v ) {
					// The button is disabled to block repeated taps. Cancel, dismissal, the
					// continue path and the end of the enter request re-enable it.
					enterChallengeButton.setEnabled( false );
					
					int titleResourceId = R.string.entering_challenge_title_confirm;
					int warningResourceId = R.string.entering_challenge_warning_confirm;
					
					// A challenge not yet entered needs confirmation first. An entered one goes
					// straight to the grab-from-web screen.
					if (!challenge.getEntered()){
						// The warning resource is a format string that receives the challenge
						// title.
						final String message = String.format( getResources().getString( warningResourceId), challenge.getTitle() );
						AlertDialog.Builder builder = new AlertDialog.Builder(ViewChallengeActivity.this);
						builder.setTitle(titleResourceId);
			            builder.setMessage(message);
			            builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int id) {
			                	// Enter the challenge
			                	WamoApplication.instance().trackEvent( "Challenge", "Button Tapped", "Enter challenge" );
			                	sendEnterChallengeMessage();
			                }
			            });
			            // Dismissing with back or by touching outside the dialog does not fire the
			            // negative button. This listener re-enables the button in that case.
			            builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
			            	@Override
							public void onCancel(DialogInterface dialog) {
								enterChallengeButton.setEnabled( true );
							}
			            });
			            builder.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
			            	@Override
							public void onClick( DialogInterface dialog, int id ) {
								enterChallengeButton.setEnabled( true );
							}
			            });
			            AlertDialog dialog = builder.create();
			            dialog.show();
					}
					else{
						enterChallengeButton.setEnabled( true );
						// Continue with the responding challenge
						// taking the user to the grab from web page and passing on the selected challenge
						Intent intent = new Intent( ViewChallengeActivity.this, GrabFromWebActivity.class );
						// The challenge URL is the page to open, and the challenge itself goes
						// along as an extra.
						intent.setData( Uri.parse( challenge.getUrl() ) );
						intent.putExtra( "challenge", challenge );
						WamoApplication.instance().trackEvent( "Challenge", "Button Tapped", "Continue Challenge" );
						startActivity( intent );
					}
					
				}
			});
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Fill-in data
		itemImage.setImageURI(Uri.parse(challenge.getImageUrl()));
		itemName.setText(challenge.getTitle());
		// An old reward is checked first, so it takes precedence over the entered state and hides
		// the enter button.
		if (challenge.isOldReward()){
			enterChallengeButton.setVisibility( View.GONE );
			viewHelper.setPageName( pageName, challenge.getTitle() );
			pageName.setVisibility( View.VISIBLE );
		}
		else if ( challenge.getEntered() ) {
			// User has already entered the challenge. Show a message and update the UI controls
			textChallengeMessage.setVisibility( View.VISIBLE );
			enterChallengeButton.setText(getResources().getString(R.string.continue_challenge) );
			textChallengeMessage
					.setText( "Your have entered the challenge!" );
			pageName.setVisibility( View.GONE );
		} else {
			enterChallengeButton.setVisibility( View.VISIBLE );
			//Here is the challenge name
			viewHelper.setPageName( pageName, challenge.getTitle() );
			pageName.setVisibility( View.VISIBLE );
		}
		// A description without content shows as empty text. Otherwise it is trimmed.
		itemDescription.setText( stringHasContent( challenge.getDescription() ) ? challenge.getDescription().trim() : "" );
	}
	
	/**
	 * Method that will take care of sending a message to the server to enter the logged in user
	 * into the challenge.
	 */
	private void sendEnterChallengeMessage() {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// Only ServiceException is turned into a false result.
				try {
					// Send to enter the user to the challenge
					userService.enterChallenge( WamoApplication.instance().getCurrentUser(), challenge );
				} catch ( ServiceException e ) {
					// Oh oh something went wrong!
					Log.e( ViewChallengeActivity.this.getClass().getCanonicalName(), "Error entering the challenge", e );
					return false;
				}
				return true;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				String message;
				if ( result ) {
					message = getString( R.string.enter_challenge_message );
					// Update labels on view, to signify the change.
					textChallengeMessage.setVisibility( View.VISIBLE );
					textChallengeMessage.setText( message );
					pageName.setVisibility( View.GONE );
					// The challenge is marked entered locally so the next onResume shows the
					// "continue" state.
					challenge.setEntered( true );
				} else {					
					message = getString( R.string.enter_challenge_failure );
				}
				// The progress indicator is removed on both success and failure.
				rootViewGroup.removeView( progressIndicator );
				Toast toast = Toast.makeText( ViewChallengeActivity.this, message, Toast.LENGTH_SHORT );
				toast.show();
				enterChallengeButton.setEnabled( true );
				// Now take the user to the grab from web
				Intent intent = new Intent( ViewChallengeActivity.this, GrabFromWebActivity.class );
				// The grab-from-web screen opens whether or not entering succeeded. Only the toast
				// differs.
				intent.setData( Uri.parse( challenge.getUrl() ) );
				intent.putExtra( "challenge", challenge );
				WamoApplication.instance().trackEvent( "Challenge", "Button Tapped", "Start challenge" );
				startActivity( intent );
			}
		};
		// Removing first means the indicator is never added twice. addView fails for a view that
		// already has a parent.
		rootViewGroup.removeView( progressIndicator );
		rootViewGroup.addView( progressIndicator );
		task.execute( (Void[]) null );
	}
	
	/**
	 * Method that will show a dialog asking the user to grab for an item.
	 */
	private void showGrabFromDialog() {
		// Index 0 is the camera and index 1 is the web, matching the cases in the listener.
		final String[] items = {
			camera,
			web
		};
		AlertDialog.Builder ab = new AlertDialog.Builder( this );
		ab.setTitle( grabFrom );
		ab.setItems( items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int choice ) {
				switch ( choice ) {
					case 0:
						// Grab from Camera selected.
						Intent cameraInt = new Intent( getBaseContext(), GrabFromCameraActivity.class );
						cameraInt.putExtra( "challenge", challenge );
						// Every choice uses PROVIDE_CROPPED_PICTURE, which onActivityResult handles.
						startActivityForResult( cameraInt, RequestCodes.PROVIDE_CROPPED_PICTURE );
						break;
					case 1:
						// Grab from Web selected.
						Intent webInt = new Intent( getBaseContext(), GrabFromWebActivity.class );
						webInt.putExtra( "challenge", challenge );
						webInt.setData( Uri.parse( challenge.getUrl() ) );
						startActivityForResult( webInt, RequestCodes.PROVIDE_CROPPED_PICTURE );
						break;
					default:
						// For our purposes, camera will be the default if some random option is selected
						Intent defIntent = new Intent( getBaseContext(), GrabFromCameraActivity.class );
						// Any unexpected index falls back to the camera.
						defIntent.putExtra( "challenge", challenge );
						startActivityForResult( defIntent, RequestCodes.PROVIDE_CROPPED_PICTURE );
						break;
				}
			}
		});
		ab.show();
	}
	
	public void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
		switch ( requestCode ) {
			case RequestCodes.PROVIDE_CROPPED_PICTURE:
				// Only a successful grab continues. The returned intent is reused as is, given the
				// challenge, and redirected to NewItemActivity.
				if (resultCode == RESULT_OK) {
					// An item was grabbed. Continue to the new item screen.
					data.putExtra("challenge", challenge);
					startActivity(data.setClass(getBaseContext(), NewItemActivity.class));
				}
				break;
			default:
				super.onActivityResult( requestCode, resultCode, data );
				break;
		}
	}
	
}
