package com.calvoria.android.wamo.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.adapters.ObjectCallback;
import com.calvoria.android.wamo.activities.adapters.PagedModelSource;
import com.calvoria.android.wamo.activities.adapters.RecommendForFacebookFriendsAdapter;
import com.calvoria.android.wamo.activities.adapters.UsersAdapter;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.ItemList;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.entities.interfaces.IRecommendable;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.IItemService;
import com.calvoria.android.wamo.services.interfaces.IListService;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Activity that allows the user to select a list of people among his mutual followers
 * to recommend a specific {@link Item} or {@link ItemList}.
 */
@SuppressLint("UseSparseArrays")
public class RecommendActivity extends BaseRecommendActivity {
	
	@InjectView( R.id.include_recommend_button )
	private RelativeLayout includeRecommendButton;
	
	@InjectResource( R.string.recommended_item_title )
	private String recommendedItemTitle;
	
	@InjectView( R.id.recommendButton )
	private Button recommendButton;
	
	@Inject
	private IItemService itemService;
	
	/**
	 * Maps user id to {@link User}.
	 */
	private Map<Integer, User> recommendees = new HashMap<>();
	
	/**
	 * The {@link Item} to recommend.
	 */
	private Item itemToShare;
	
	/**
	 * The {@link ItemList} to recommend.
	 */
	private ItemList listToShare;
	
	/**
	 * The {@link IListService}. Used to recommend the list.
	 */
	@Inject
	private IListService listService;
	
	@InjectView( value = R.id.mutualFollowersInstructions )
	private RelativeLayout mutualFollowersInstructions;
	
	/**
	 * The container with the search box.
	 */
	@InjectView( R.id.searchForConnectionsBar )
	private LinearLayout searchControls;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		// Get the extras, make sure the list to share or the item to share are not null.
		Intent intent = getIntent();
		// The "recommend" extra may hold an Item or an ItemList. Any other value, or no extra,
		// leaves both fields null, and the activity finishes below.
		Serializable somethingToRecommend = intent.getSerializableExtra( "recommend" );
		IRecommendable recommendable = null;
		if ( somethingToRecommend instanceof Item ) {
			recommendable = (IRecommendable) somethingToRecommend;
			this.itemToShare = (Item) recommendable;
		}
		if ( somethingToRecommend instanceof ItemList ) {
			recommendable = (IRecommendable) somethingToRecommend;
			this.listToShare = (ItemList) recommendable;
		}
		// The setup after super.onCreate runs only when there is something to share. The finish
		// path runs super.onCreate alone, as Android requires.
		if ( this.itemToShare == null && this.listToShare == null ) {
			// Nothing to share? Not good...
			super.onCreate( savedInstanceState );
			finish();
		} else {
			super.onCreate( savedInstanceState );
			this.includeRecommendButton.setVisibility( View.VISIBLE );
			
			// A tick adds the user under its id, so ticking the same user twice keeps one entry
			// and each recipient is sent once. Subjects that are not a User are not added, and the
			// callback returns false for them.
			this.onTickCallback = new ObjectCallback<Object, Boolean>() {
				@Override
				public Boolean call( Object subject ) throws Exception {
					boolean result = subject instanceof User;
					if ( result ) {
						recommendees.put( ( (User) subject ).getId(), (User) subject );
					}
					return result;
				}
			};
			// Callback for un tick.
			this.onUnTickCallback = new ObjectCallback<Object, Boolean>() {
				@Override
				public Boolean call( Object subject ) throws Exception {
					// This casts the subject to User, the only kind the tick callback stores.
					// Removing an id that was never added leaves the map unchanged.
					recommendees.remove( ( (User) subject ).getId() );
					return false;
				}
			};
			// User's mutual followers from the Wamo service
			wamoUsersModelSource = new PagedModelSource<User>() {
				@Override
				public User[] call() throws Exception {
					// Pages through the current user's mutual followers. getPage() and total set
					// which page is fetched and how big it is.
					User currentUser = WamoApplication.instance().getCurrentUser();
					return userService.getMutualFollowers( currentUser, getPage(), total );
				}
			};
			
			// The same source feeds both the recommended-followers list and the Wamo users
			// adapter.
			this.recommendedFollowersModelSource = this.wamoUsersModelSource;
			
			wamoUsersAdapter = new UsersAdapter<User>( wamoUsersModelSource, viewHelper, onTickCallback, onUnTickCallback, null, true );
			
			// Adapters
			this.setListAdapter( this.wamoUsersAdapter );
			// The Facebook adapter gets whichever Item or ItemList is shared, plus the current
			// user's name.
			this.facebookFriendsAdapter = new RecommendForFacebookFriendsAdapter( this, this.viewHelper, facebookBasicPermissionList, facebookPublishPermissionList, recommendable, WamoApplication.instance().getCurrentUser().getUserName() );
			
			// Visual stuff
			if ( itemToShare != null ) {
				recommendButton.setText( R.string.recommend_item );	
			}
			if ( listToShare != null ) {
				recommendButton.setText( R.string.recommend_list );
			}
			// The title resource is a format string that receives one title. listToShare is
			// non-null whenever itemToShare is null, because of the check above.
			this.viewHelper.setPageName( pageNameText, String.format( this.recommendedItemTitle, itemToShare == null ? listToShare.getTitle() : itemToShare.getTitle() ) );
			
			/**
			 * Button click listener to recommend the item.
			 */
			recommendButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View view ) {
					
					// At least one recipient must be ticked before anything is sent.
					if ( RecommendActivity.this.recommendees.size() > 0 ) {
						try {
							// Recommend the item or list.
							if ( itemToShare != null ) {
								Collection<User> selectedUsers = recommendees.values();
								// The array is sized to the map, so the selected users fill it
								// exactly.
								itemService.recommendItem( WamoApplication.instance().getCurrentUser(), itemToShare.getId(), selectedUsers.toArray( new User[selectedUsers.size()] ) );
								// The message depends on the count: 1 recipient gets the singular
								// text, and 3 get the plural.
								viewHelper.showMessage( recommendees.size() == 1 ? R.string.recommended_item_sent_singular : R.string.recommended_item_sent_plural, true );
							} else {
								Collection<User> selectedUsers = recommendees.values();
								listService.recommendList( WamoApplication.instance().getCurrentUser(), listToShare.getId().intValue(), selectedUsers.toArray( new User[selectedUsers.size()] ) );
								viewHelper.showMessage( recommendees.size() == 1 ? R.string.recommended_list_sent_singular : R.string.recommended_list_sent_plural, true );
							}
							// Navigation happens only after the service call returns. On
							// ServiceException the user stays here with the selection intact.
							viewHelper.startActivity( HomeActivity.class );
							finish();
						} catch ( ServiceException e ) {
							e.printStackTrace();
							viewHelper.handleException( e );
						}	
					} else {
						// No followers selected? Display appropiate error.
						Toast.makeText( RecommendActivity.this, R.string.no_mutual_followers_selected, Toast.LENGTH_LONG ).show();
					}
				}
			});
			
			// One and only set of controls we want visible for this screen
			this.searchControls.setVisibility( View.GONE );
			contactsSearchButton.setOnClickListener( new ContactsOnClickListener() );
			
			detectAvailableIntents();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.calvoria.android.wamo.activities.BaseRecommendActivity#getFacebookOnClickListener()
	 */
	@Override
	protected View.OnClickListener getFacebookOnClickListener() {
		return new ExtendedFacebookOnClickListener();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.calvoria.android.wamo.activities.BaseRecommendActivity#getWamoOnClickListener()
	 */
	@Override
	protected View.OnClickListener getWamoOnClickListener() {
		return new ExtendedWamoOnClickListener();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.calvoria.android.wamo.activities.BaseRecommendActivity#onWamoResults()
	 */
	@Override
	protected void onWamoResults() {
		// Posting to the UI handler runs these view changes on that handler's thread, whatever
		// thread reports the results.
		WamoApplication.getUiHandler().post( new Runnable() {
			@Override
			public void run() {
				// Hide the instructions, show the button
				RecommendActivity.this.mutualFollowersInstructions.setVisibility( View.GONE );
				RecommendActivity.this.includeRecommendButton.setVisibility( View.VISIBLE );
				// The base handling runs after this screen's visibility changes, inside the same
				// posted runnable.
				RecommendActivity.super.onWamoResults();
			}
		});
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.calvoria.android.wamo.activities.BaseRecommendActivity#onNoWamoResults()
	 */
	@Override
	protected void onNoWamoResults() {
		WamoApplication.getUiHandler().post( new Runnable() {
			@Override
			public void run() {
				// Show the instructions, hide the button
				RecommendActivity.this.mutualFollowersInstructions.setVisibility( View.VISIBLE );
				RecommendActivity.this.includeRecommendButton.setVisibility( View.GONE );
				RecommendActivity.super.onNoWamoResults();
			}
		});
	}
	
	protected void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
		
		// Request codes match showEmailOrSmsDialog: REQUEST_CONTACTPICKER_EMAIL is the email picker
		// and REQUEST_CONTACTPICKER_SMS is the phone picker.
		switch ( requestCode ) {
			case REQUEST_CONTACTPICKER_EMAIL:
				// Contact picker was cancelled; nothing to send.
				if ( resultCode != RESULT_OK || data == null || data.getData() == null ) {
					break;
				}
				// For phone contacts. Invitation email
				if ( canSendEmail ) {
					// Get appropriate info.
					final Uri presentUri = data.getData();
					// The last path segment of the picked row's URI is used as the contact id to
					// look up details.
					final String contactId = presentUri.getLastPathSegment();
					final Vector<String> emails = getEmailList( contactId );
					// We will send emails
					sendEmail( emails.get( 0 ), R.string.phone_contact_invite_email );
				} else {
					// Can't send an email. Out of luck!
					this.viewHelper.showMessage( R.string.your_device_doesnt_support_this_feature, false );
				}
				break;
			case REQUEST_CONTACTPICKER_SMS:
				// Contact picker was cancelled; nothing to send.
				if ( resultCode != RESULT_OK || data == null || data.getData() == null ) {
					break;
				}
				// For phone contacts. Invitation sms
				if ( canSendSms ) {
					final Uri phoneUri = data.getData();
					final String phoneContactId = phoneUri.getLastPathSegment();
					final Vector<String> numbers = getPhoneList( phoneContactId );
					// Only the first number in the list is used for the SMS.
					sendSMS( numbers.get( 0 ), R.string.phone_contact_invite_sms );
				} else {
					this.viewHelper.showMessage( R.string.your_device_doesnt_support_this_feature, false );
				}
				break;
			default:
				// Any other request code is left to the base activity.
				super.onActivityResult( requestCode, resultCode, data );
				break;
		}
		
	}
	
	/**
	 * Shows a dialog to choose between inviting a phone contact by SMS or by email.
	 */
	protected void showEmailOrSmsDialog() {
		// The order matters. Index 0 (SMS) starts the phone picker with REQUEST_CONTACTPICKER_SMS,
		// and index 1 (email) starts the email picker with REQUEST_CONTACTPICKER_EMAIL.
		final String[] items = {
			sms,
			email
		};
		AlertDialog.Builder ab = new AlertDialog.Builder( this );
		ab.setTitle( smsOrEmail );
		ab.setItems( items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int choice ) {
				switch ( choice ) {
					case 0:
						// Show contacts. This intent will return a phone number, by using the PICK
						// intent type and supplying the phone URI
						Intent smsContactIntent = new Intent( Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI );
						startActivityForResult( smsContactIntent, REQUEST_CONTACTPICKER_SMS );
						break;
					case 1:
						// Show contacts. This intent will return an email address, by using the PICK
						// intent type and supplying the email URI
						Intent contactIntent = new Intent( Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI );
						startActivityForResult( contactIntent, REQUEST_CONTACTPICKER_EMAIL );
						break;
					default:
						viewHelper.showMessage( R.string.unknown_option_selected, false );
						break;
				}
			}
		});
		ab.show();
	}
	
	/**
	 * Class that will logicaly show/hide and enable/disable UI elements when the facebook search
	 * button is clicked and it handles stuff related to facebook searchs.
	 *
	 */
	protected class ExtendedFacebookOnClickListener extends FacebookOnClickListener{
		
		/*
		 * (non-Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick( View v ) {
			// The base listener runs first, then this screen overrides the visibility it set.
			super.onClick( v );
			// Facebook is being used to recommend. Remove the instructions and the button
			mutualFollowersInstructions.setVisibility( View.GONE );
			includeRecommendButton.setVisibility( View.GONE );
			// We will always show the search controls, since they are the only ones we want
			searchControls.setVisibility( View.VISIBLE );
		}
		
	}
	
	/**
	 * Class that will logicaly show/hide and enable/disable UI elements when the wamo search
	 * button is clicked and it handles stuff related to wamo searchs.
	 */
	protected class ExtendedWamoOnClickListener extends WamoOnClickListener {
		/*
		 * (non-Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick( View v ) {
			// The base listener runs first. The search bar is then hidden because mutual followers
			// need no search.
			super.onClick( v );
			// Mutual followers are shown, so the search controls are hidden
			searchControls.setVisibility( View.GONE );
		}
	}

}
