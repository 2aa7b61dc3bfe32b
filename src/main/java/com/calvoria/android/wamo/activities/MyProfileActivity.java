/*
 * Edits the signed-in user's profile: name, email, username, bio, gender, county, date of birth
 * and photo. onCreate sets up the form and every listener, then runs a task that refreshes the
 * user from userService and fills the form through populateForm on the UI thread. Picking a date
 * writes the dob field. A picture from GrabFromCameraActivity comes back through onActivityResult
 * and is stored on the user. Save copies the form into the same user object, calls updateUser,
 * clears the photo state and finishes. Logout, and a server toggle in non-release builds, clear
 * the current user and go back to MainActivity through startMainActivity.
 */
package com.calvoria.android.wamo.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.inject.Inject;
import com.googlecode.android.widgets.DateSlider.AlternativeDateSlider;
import com.googlecode.android.widgets.DateSlider.DateSlider;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.base.BaseActivity;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.RequestCodes;
import com.calvoria.android.wamo.helpers.RadioGroupHelper;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.Callable;

import roboguice.inject.InjectView;

public class MyProfileActivity extends BaseActivity {
	@InjectView(R.id.navigationBack)
	protected ImageButton navigationBack;
	@InjectView(R.id.pageNameText)
	private TextView pageNameText;
	@InjectView(R.id.photo)
	private SimpleDraweeView profileView;
	@InjectView(R.id.photo_bitmap)
	private ImageView profileViewBitmap;
	@InjectView(R.id.notificationWarning)
	private TextView notificationWarning;
	@InjectView(R.id.characters_remaining)
	private TextView bio_chars_remaining;
	@InjectView(R.id.apiToggle)
	private ToggleButton apiToggle;
	@InjectView(R.id.addPhoto)
	private ImageView addPhoto;
	@InjectView(R.id.addPictureButton)
	private Button addPictureButton;
	@InjectView(R.id.userName)
	private EditText userNameField;
	@InjectView(R.id.firstName)
	private EditText firstNameField;
	@InjectView(R.id.lastName)
	private EditText lastNameField;
	@InjectView(R.id.emailAddress)
	private EditText emailAddressField;
	@InjectView(R.id.changePasswordButton)
	private Button changePasswordButton;
	@InjectView(R.id.bio)
	private EditText bio;
	@InjectView(R.id.gender)
	private RadioGroupHelper gender;
	@InjectView(R.id.dobField)
	private TextView dobField;
	/**
	 * Passed to showDialog. onCreateDialog ignores the id and always builds the date slider.
	 */
	static final int ALTERNATIVEDATESELECTOR_ID = 1;
	@InjectView(R.id.saveButton)
	private Button saveButton;
	@InjectView(R.id.logoutButton)
	private Button logoutButton;
	@InjectView(R.id.location)
	private Spinner location;
	@InjectView(R.id.myProfileInstructions)
	private TextView myProfileInstructions;
	/**
	 * Stays null until a date is picked or loaded from the user. Save only writes a date of birth
	 * when this is set, so an empty field keeps the user's existing DOB.
	 */
	private Calendar dob = null;
	/**
	 * Read once, when the activity instance is created. Refresh, save and the photo handling all
	 * change this one shared object.
	 */
	private final User user = WamoApplication.instance().getCurrentUser();
	@Inject
	private IUserService userService;
	/**
	 * Copies the picked time into a new calendar instead of keeping the slider's instance, then
	 * shows it in dobField.
	 */
	private DateSlider.OnDateSetListener mDateSetListener = new DateSlider.OnDateSetListener() {
		public void onDateSet(DateSlider view, Calendar selectedDate) {
			MyProfileActivity.this.dob = GregorianCalendar.getInstance();
			MyProfileActivity.this.dob.setTime(selectedDate.getTime());
			MyProfileActivity.this.dobField.setText(dobDateFormatter.format(MyProfileActivity.this.dob.getTime()));
		}
	};
	private SimpleDateFormat dobDateFormatter = new SimpleDateFormat("dd/MM/yyy", Locale.getDefault());

	/**
	 * Uses only the first span, so the caller must pass a non-empty array. The URL is opened in
	 * the in-app BrowseWebActivity.
	 */
	private Intent createWebIntent(final URLSpan[] urls) {
		final Intent intent = new Intent(this, BrowseWebActivity.class);
		intent.setData(Uri.parse(urls[0].getURL()));
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_my_profile);
		// The fields are cleared before the refresh task finishes, so stale text is not left while
		// populateForm is still on its way.
		viewHelper.clearTextViews(firstNameField, lastNameField, emailAddressField, userNameField);
		navigationBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// if they've clicked "back" this means we don't want any photo
				user.setProfilePhoto(null);
				MyProfileActivity.this.finish();
			}
		});
		viewHelper.setPageName(pageNameText, R.string.my_profile).prepareFormField(firstNameField, false)
				.prepareFormField(lastNameField, false).prepareFormField(emailAddressField, false)
				.prepareFormField(userNameField, false).prepareFormField(bio, false)
				.markFormFieldToSubmit(userNameField, saveButton);
		// the movement method is required for links to be clickable
		myProfileInstructions.setText(Html.fromHtml(getString(R.string.my_profile_instructions)));
		Linkify.addLinks(myProfileInstructions, Linkify.ALL);
		myProfileInstructions.setMovementMethod(new LinkMovementMethod() {
			@Override
			public boolean onTouchEvent(final @NonNull TextView widget, final @NonNull Spannable buffer,
					final @NonNull MotionEvent event) {
				boolean handled;
				final int action = event.getAction();
				int x = (int) event.getX();
				int y = (int) event.getY();
				x -= widget.getTotalPaddingLeft();
				y -= widget.getTotalPaddingTop();
				x += widget.getScrollX();
				y += widget.getScrollY();
				final Layout layout = widget.getLayout();
				final int line = layout.getLineForVertical(y);
				final int off = layout.getOffsetForHorizontal(line, x);
				final URLSpan[] urls = buffer.getSpans(off, off, URLSpan.class);
				if (action == MotionEvent.ACTION_UP && urls.length == 1) {
					Intent intent = createWebIntent(urls);
					startActivity(intent);
					handled = true;
				} else {
					handled = super.onTouchEvent(widget, buffer, event);
				}
				return handled;
			}
		});
		//
		// wire up for number of strings left
		//
		addCharacterCountListenerToBioField();
		//
		// refresh the user and fill in the form
		//
		startTaskWithProgressBar(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// This runs inside the task, so populateForm posts its view updates to the UI
				// handler.
				userService.refreshUser(user);
				populateForm(user);
				return null;
			}
		});
		dobField.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyProfileActivity.this.showDialog(ALTERNATIVEDATESELECTOR_ID);
			}
		});
		logoutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startTaskWithProgressBar(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						// The local sign-out below runs whether or not the service call throws.
						try {
							userService.signOutUser(WamoApplication.instance().getCurrentUser());
						} catch (Exception e) {
							// even if sign out fails, log the user out of
							// the app
							e.printStackTrace();
						}
						WamoApplication.instance().setCurrentUser(null);
						startMainActivity();
						return null;
					}
				});
			}
		});
		addPictureButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), GrabFromCameraActivity.class);
				// PROVIDE_CROPPED_PICTURE is matched in onActivityResult.
				startActivityForResult(intent, RequestCodes.PROVIDE_CROPPED_PICTURE);
			}
		});
		changePasswordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(ChangePasswordActivity.class);
			}
		});
		// A checkedId that matches no child, such as -1 after a clear, falls back to checking the
		// first button. That check fires this listener again with a real id. The loop then paints
		// the checked button white and all the others black.
		gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton checked = (RadioButton) group.findViewById(checkedId);
				if (checked == null) {
					// nothing checked, so fall back to the first button
					checked = (RadioButton) group.getChildAt(0);
					group.check(checked.getId());
				}
				for (int x = 0; x < group.getChildCount(); x++) {
					RadioButton r = (RadioButton) group.getChildAt(x);
					r.setTextColor((r == checked) ? 0xffffffff : 0xff000000);
				}
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				user.setFirstName(firstNameField.getText().toString().trim());
				user.setLastName(lastNameField.getText().toString().trim());
				user.setEmail(emailAddressField.getText().toString().trim());
				user.setUserName(userNameField.getText().toString().trim());
				user.setBio(bio.getText().toString().trim());
				if (MyProfileActivity.this.dob != null) {
					// The date is rebuilt from year, month and day only, so the saved DOB is
					// midnight in the default time zone, with no time of day from the picker.
					user.setDOB(new GregorianCalendar(MyProfileActivity.this.dob.get(Calendar.YEAR),
							MyProfileActivity.this.dob.get(Calendar.MONTH), MyProfileActivity.this.dob
									.get(Calendar.DAY_OF_MONTH)).getTime());
				}
				final String[] gender_values = getResources().getStringArray(R.array.gender_api_array);
				// The value is taken from gender_api_array at the checked button's index, so the
				// radio buttons and that array must stay in the same order.
				user.setGender(gender_values[MyProfileActivity.this.gender.indexOfCheckedButton()]);
				final String[] county_values = getResources().getStringArray(R.array.county_array);
				// The spinner is filled from county_array, and an ArrayAdapter's item id is its
				// position, so this id indexes the same array.
				user.setCounty(county_values[(int) location.getSelectedItemId()]);
				startTaskWithProgressBar(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						userService.updateUser(user);
						// After a successful update, the picked photo is cleared from the views
						// and from the user on the UI thread, and the add-photo prompt returns. If
						// updateUser throws, these steps and finish() do not run.
						WamoApplication.getUiHandler().post(new Runnable() {
							@Override
							public void run() {
								profileViewBitmap.setImageBitmap(null);
								profileView.setImageURI(null);
								addPhoto.setVisibility(View.VISIBLE);
								user.setProfilePhoto(null);
							}
						});
						WamoApplication.instance().setCurrentUser(user);
						MyProfileActivity.this.finish();
						return null;
					}
				});
			}
		});
		// set up county spinner, populated with the names from the county
		// array
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.county_array,
				R.layout.spinner_item_wamo);
		adapter.setDropDownViewResource(R.layout.spinner_wamo);
		location.setAdapter(adapter);
		//
		// debug toggle for non-release builds
		//
		if (!WamoApplication.instance().isRelease()) {
			// While checked, the toggle means the development server, and clicking it sets the
			// live flag to the opposite of the new state. Because the user is signed out first, no
			// session carries over from one server to the other.
			apiToggle.setVisibility(View.VISIBLE);
			apiToggle.setChecked(!WamoApplication.instance().useLiveServer());
			apiToggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// force log out
						userService.signOutUser(WamoApplication.instance().getCurrentUser());
					} catch (Exception e) {
						// even if sign out fails, log the user out of the
						// app
						e.printStackTrace();
					}
					WamoApplication.instance().setCurrentUser(null);
					// flip server to use
					WamoApplication.instance().setUseLiveServer(!((ToggleButton) v).isChecked());
					// restart application to show correct data
					startMainActivity();
				}
			});
			// show the notification warning for non-release builds only
			notificationWarning.setVisibility(View.VISIBLE);
			final String liveString = "live";
			final String devString = "development";
			// This reads useLiveParseApp, a separate flag from useLiveServer, which the toggle
			// flips. The word "live" or "development" is put into the notifications_warning
			// string.
			String api = WamoApplication.instance().useLiveParseApp() ? liveString : devString;
			notificationWarning.setText(getString(R.string.notifications_warning, api));
		}
	}

	private void startMainActivity() {
		Intent intent = new Intent(getBaseContext(), MainActivity.class);
		// CLEAR_TOP brings back an existing MainActivity and removes the activities above it.
		// Together with finish(), this keeps a signed-out user from returning here with Back.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void addCharacterCountListenerToBioField() {
		// The counter shows "(length/max)"; with a limit of 160 and 42 characters typed, it reads
		// "(42/160)". It updates only when the text changes, so populateForm's setText on the bio
		// sets its first value.
		final String maxLength = String.valueOf(getResources().getInteger(R.integer.max_profile_bio_length));
		bio.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				bio_chars_remaining.setText("(" + String.valueOf(s.length()) + "/" + maxLength + ")");
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}

	private void populateForm(final User user) {
		WamoApplication.getUiHandler().post(new Runnable() {
			@Override
			public void run() {
				firstNameField.setText(user.getFirstName());
				lastNameField.setText(user.getLastName());
				emailAddressField.setText(user.getEmail());
				userNameField.setText(user.getUserName());
				bio.setText(user.getBio());
				boolean foundGender = false;
				if (user.getGender() != null) {
					final String[] gender_values = getResources().getStringArray(R.array.gender_api_array);
					// Matching starts at index 1, so a stored value equal to entry 0 counts as
					// unrecognised and falls to check(0). The loop does not break, so if values
					// repeat, the last match wins.
					for (int counter = 1; counter < gender_values.length; counter++) {
						if (gender_values[counter].equals(user.getGender())) {
							foundGender = true;
							gender.check(gender.getChildAt(counter).getId());
						}
					}
				}
				if (!foundGender) {
					// uncheck (ish) the gender if nothing is set or the
					// value is not recognised
					gender.check(0);
				}
				boolean foundCounty = false;
				if (user.getCounty() != null) {
					final String[] county_values = getResources().getStringArray(R.array.county_array);
					// The county match starts at 0, so any entry can match; no match, or a null
					// county, selects the first entry.
					for (int counter = 0; counter < county_values.length; counter++) {
						if (county_values[counter].equals(user.getCounty())) {
							foundCounty = true;
							location.setSelection(counter);
						}
					}
				}
				if (!foundCounty) {
					// set to the first entry
					location.setSelection(0);
				}
				if (user.getDOB() != null) {
					MyProfileActivity.this.dob = GregorianCalendar.getInstance();
					MyProfileActivity.this.dob.setTime(user.getDOB());
					MyProfileActivity.this.dobField.setText(dobDateFormatter.format(MyProfileActivity.this.dob
							.getTime()));
				}
				// Only a URL turns off the add-photo prompt. With no URL, the prompt's visibility
				// is left as it is.
				if (user.getProfilePhotoUrl() != null) {
					addPhoto.setVisibility(View.GONE);
					profileView.setImageURI(Uri.parse(user.getProfilePhotoUrl()));
				}
			}
		});
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		case RequestCodes.PROVIDE_CROPPED_PICTURE:
			if (resultCode == RESULT_OK) {
				// The cropped image arrives as an encoded byte array under "cropped_image". The
				// extra is removed after reading, so the intent no longer carries the bytes.
				final byte[] byteArray = data.getExtras().getByteArray("cropped_image");
				data.removeExtra("cropped_image");
				final Bitmap photo = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
				profileViewBitmap.setImageBitmap(photo);
				// The drawee's URI is cleared so that the local bitmap, not the old remote photo,
				// is what shows. The bitmap stays on the user until save or Back clears it.
				profileView.setImageURI(null);
				addPhoto.setVisibility(View.GONE);
				user.setProfilePhoto(photo);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The slider starts at the user's DOB, or else at 18 years before today. The allowed range
		// runs from 100 years ago up to yesterday, so a date of today or later cannot be picked.
		Calendar date = Calendar.getInstance();
		if (user.getDOB() != null) {
			date.setTime(user.getDOB());
		} else {
			date.add(Calendar.YEAR, -18);
		}
		Calendar min_calendar = GregorianCalendar.getInstance();
		min_calendar.add(Calendar.YEAR, -100);
		Calendar max_calendar = GregorianCalendar.getInstance();
		max_calendar.add(Calendar.DATE, -1);
		return new AlternativeDateSlider(this, mDateSetListener, date, min_calendar, max_calendar);
	}
}
