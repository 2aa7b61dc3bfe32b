package com.calvoria.android.wamo.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.adapters.FacebookFriendsAdapter;
import com.calvoria.android.wamo.activities.adapters.FollowCallback;
import com.calvoria.android.wamo.activities.adapters.ObjectCallback;
import com.calvoria.android.wamo.activities.adapters.PagedModelSource;
import com.calvoria.android.wamo.activities.adapters.UnfollowCallback;
import com.calvoria.android.wamo.activities.adapters.UsersAdapter;
import com.calvoria.android.wamo.activities.adapters.interfaces.ISearchable;
import com.calvoria.android.wamo.activities.base.BaseListViewActivity;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.RecommendedConnectionType;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import java.util.Vector;
import java.util.concurrent.Callable;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class BaseRecommendActivity extends BaseListViewActivity {
    protected static final int REQUEST_CONTACTPICKER_EMAIL = 1;
    protected static final int REQUEST_CONTACTPICKER_SMS = 2;
    protected PagedModelSource<User> recommendedFollowersModelSource;
    protected FacebookFriendsAdapter facebookFriendsAdapter;
    protected PagedModelSource<User> wamoUsersModelSource;
    protected UsersAdapter<User> wamoUsersAdapter;
    protected ObjectCallback<Object, Boolean> onTickCallback;
    protected ObjectCallback<Object, Boolean> onUnTickCallback;
    protected boolean canSendSms = false;
    protected boolean canSelectSms = false;
    protected boolean canSendEmail = false;
    protected boolean canSelectEmail = false;
    @InjectResource(R.string.sms_or_email)
    protected String smsOrEmail;
    @InjectResource(R.string.sms)
    protected String sms;
    @InjectResource(R.string.email)
    protected String email;
    @InjectResource(R.array.facebook_basic_permission_list)
    protected String[] facebookBasicPermissionList;
    @InjectResource(R.array.facebook_publish_permission_list)
    protected String[] facebookPublishPermissionList;
    @InjectView(R.id.phoneSearchButton)
    protected ImageButton contactsSearchButton;
    @InjectView(R.id.wamoSearchButton)
    protected ImageButton wamoSearchButton;
    @Inject
    protected IUserService userService;
    @InjectView(R.id.pageNameText)
    protected TextView pageNameText;
    @InjectView(R.id.navigationBack)
    private ImageButton navigationBack;
    @InjectView(R.id.searchQuery)
    private EditText searchQuery;
    @InjectView(R.id.startSearch)
    private ImageButton startSearch;
    private String defaultSearchText;

    /**
     * Called when the activity is starting. This is where most initialization
     * should go: calling setContentView(int) to inflate the activity's UI, using
     * findViewById(int) to programmatically interact with widgets in the UI,
     * calling managedQuery(android.net.Uri, String[], String, String[], String)
     * to retrieve cursors for data being displayed, etc.
     * <p/>
     * <p>You can call finish() from within this function, in
     * which case onDestroy() will be immediately called after onCreate() without
     * any of the rest of the activity lifecycle ({@link #onStart}, {@link #onResume},
     * {@link #onPause}, etc) executing.
     * <p/>
     * <p><em>Derived classes must call through to the super class's
     * implementation of this method.  If they do not, an exception will be
     * thrown.</em></p>
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle).
     *                           <b>Note: Otherwise it is null.</b>
     * @see #onStart
     * @see #onSaveInstanceState
     * @see #onRestoreInstanceState
     * @see #onPostCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class sets up viewHelper, listService and activityHelper, which the later steps
        // rely on.
        super.onCreate(savedInstanceState);

        // The tick and untick callbacks must exist before the adapter below is built, since it
        // receives them in its constructor.
        onTickCallback = new FollowCallback(userService);
        onUnTickCallback = new UnfollowCallback(userService);

        setContentView(R.layout.screen_recommend);

        viewHelper
                .setPageName(pageNameText, R.string.connect_screen_title)
                .prepareFormField(searchQuery)
                .markFormFieldToSubmit(searchQuery, startSearch)
                .hookUpBackButton(navigationBack, this);

        // Returning null means "no search": a blank query, or one equal to the field's starting
        // text, never reaches userService.search.
        wamoUsersModelSource = new PagedModelSource<User>() {
            @Override
            public User[] call() throws Exception {
                final String query = searchQuery.getText().toString();

                boolean canBeSearched = viewHelper.stringHasContent(query) && !query.equals(defaultSearchText);
                if (!canBeSearched) {
                    return null;
                }

                return userService.search(query, WamoApplication.instance().getCurrentUser(), getPage(), total);
            }
        };

        // The Wamo adapter is shared between two sources: search results and recommended people.
        // Code that switches between them swaps the model source instead of building a new
        // adapter.
        wamoUsersAdapter = new UsersAdapter<User>(wamoUsersModelSource, viewHelper, onTickCallback, onUnTickCallback, null, false);


        recommendedFollowersModelSource = new PagedModelSource<User>() {
            @Override
            public User[] call() throws Exception {
                return listService.getRecommendedConnections(WamoApplication.instance().getCurrentUser(), RecommendedConnectionType.PEOPLE, getPage(), total);
            }
        };

        facebookFriendsAdapter = new FacebookFriendsAdapter(this,
                viewHelper,
                facebookBasicPermissionList,
                facebookPublishPermissionList);


        // This must run after setContentView and prepareFormField, so it captures whatever text
        // the field starts with. Every "can be searched" check treats a query equal to this text
        // as empty.
        defaultSearchText = searchQuery.getText().toString();

        contactsSearchButton.setOnClickListener(new View.OnClickListener() {
            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                contactsSearchButton.performClick();

            }
        });

        wamoSearchButton.setOnClickListener(getWamoOnClickListener());

        searchQuery.addTextChangedListener(new TextWatcher() {
            /**
             * This method is called to notify you that, within <code>s</code>,
             * the <code>count</code> characters beginning at <code>start</code>
             * have just replaced old text that had length <code>before</code>.
             * It is an error to attempt to make changes to <code>s</code> from
             * this callback.
             *
             * @param s      s
             * @param start  start index
             * @param before before
             * @param count  count
             */
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            /**
             * This method is called to notify you that, within <code>s</code>,
             * the <code>count</code> characters beginning at <code>start</code>
             * are about to be replaced by new text with length <code>after</code>.
             * It is an error to attempt to make changes to <code>s</code> from
             * this callback.
             *
             * @param s     s
             * @param start start index
             * @param count count
             * @param after after this text replaced
             */
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            /**
             * This method is called to notify you that, somewhere within
             * <code>s</code>, the text has been changed.
             * It is legitimate to make further changes to <code>s</code> from
             * this callback, but be careful not to get yourself into an infinite
             * loop, because any changes you make will cause this method to be
             * called again recursively.
             * (You are not told where the change took place because other
             * afterTextChanged() methods may already have made other changes
             * and invalidated the offsets.  But if you need to know here,
             * you can use {@link android.text.Spannable#setSpan} in {@link #onTextChanged}
             * to mark your place and then look up from here where the span
             * ended up.
             *
             * @param s s
             */
            @Override
            public void afterTextChanged(Editable s) {
                // Live search only runs when the current adapter implements ISearchable. Otherwise
                // typing does nothing until the search button is pressed.
                if (listAdapter instanceof ISearchable) {
                    String query = s.toString();
                    if (viewHelper.stringHasContent(query) && !query.equals(defaultSearchText)) {
                        ((ISearchable) listAdapter).search(s.toString());
                    }
                }
            }
        });

        startSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus moves off the text field and the soft keyboard is hidden before searching.
                // The null check guards against no view holding focus.
                v.requestFocus(View.FOCUS_RIGHT);
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null)
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                String query = searchQuery.getText().toString();
                boolean canBeSearched = viewHelper.stringHasContent(query) && !query.equals(defaultSearchText);

                // With a real query, a searchable adapter filters itself; otherwise the Wamo
                // search runs.
                if (canBeSearched) {
                    if (listAdapter instanceof ISearchable) {
                        ((ISearchable) listAdapter).search(query);
                    } else {
                        searchPeopleInWamo();
                    }
                } else {
                    // An empty query still refreshes the list: searchPeopleInWamo falls back to
                    // recommended people, so the user sees the prompt and a populated list.
                    viewHelper.showMessage(getResources().getString(R.string.enter_search_query), true);
                    searchPeopleInWamo();
                }
            }
        });

        contactsSearchButton.setOnClickListener(new ContactsOnClickListener());

        // This must run before any contact button click, because ContactsOnClickListener and
        // onActivityResult read the canSend and canSelect flags it sets.
        detectAvailableIntents();

        initializeWamoSearchButtonAndShowRecommendedFollowers();
    }

    /**
     * Called when an activity launched exits, giving you the requestCode
     * you started it with, the resultCode it returned, and any additional
     * data from it.  The <var>resultCode</var> will be
     * {@link #RESULT_CANCELED} if the activity explicitly returned that,
     * didn't return any result, or crashed during its operation.
     *
     * <p>You will receive this call immediately before onResume() when your
     * activity is re-starting.
     * <p/>
     * <p>This method is never invoked if your activity sets
     * [android.R.styleable#AndroidManifestActivity_noHistory android:noHistory]
     * to <code>true</code>.</p>
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     * @see #startActivityForResult
     * @see #createPendingResult
     * @see #setResult(int)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply to one of the two contact picker requests is consumed here.
        // Cancelled picks and unknown request codes go to the base class.
        boolean handled = false;
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case REQUEST_CONTACTPICKER_EMAIL:
                    if (canSendEmail) {
                        // The picker was started on Email.CONTENT_URI, so the returned URI's last
                        // segment is the row id of the picked email entry. getEmailList matches it
                        // against Email._ID.
                        Vector<String> emails = getEmailList(data.getData().getLastPathSegment());
                        sendEmail(emails.get(0), R.string.phone_contact_invite_email);
                    } else {
                        viewHelper.showMessage(R.string.your_device_doesnt_support_this_feature, false);
                    }
                    handled = true;
                    break;
                case REQUEST_CONTACTPICKER_SMS:
                    if (canSendSms) {
                        // This is the same pattern as the email branch, but the id refers to a row
                        // of Phone.CONTENT_URI.
                        Vector<String> phones = getPhoneList(data.getData().getLastPathSegment());
                        sendSMS(phones.get(0), R.string.phone_contact_invite_sms);
                    } else {
                        viewHelper.showMessage(R.string.your_device_doesnt_support_this_feature, false);
                    }
                    handled = true;
                    break;
            }

        }

        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Each placeholder address only fills in an intent shaped like the real one, so the package
     * manager can report whether any app can handle it. Nothing is sent. A result list of size
     * zero leaves the matching flag false.
     */
    protected void detectAvailableIntents() {

        final String phoneNumber = "invalidPhoneNumber";
        Intent intent = createSmsIntent(phoneNumber, R.string.phone_contact_invite_sms);
        canSendSms = getPackageManager().queryIntentActivities(intent, 0).size() > 0;
        canSelectSms = getPackageManager().queryIntentActivities(createSelectSmsIntent(), 0).size() > 0;

        String[] emailAddresses = {"invalidEmailAddress"};
        Intent emailIntent = createEmailIntent(emailAddresses, R.string.phone_contact_invite_email);
        canSendEmail = getPackageManager().queryIntentActivities(emailIntent, 0).size() > 0;
        canSelectEmail = getPackageManager().queryIntentActivities(createSelectEmailIntent(), 0).size() > 0;
    }

    /**
     * This returns every number stored under the given phone data row id, trimmed. If no row
     * matches, it returns an empty vector. The cursor is managed only for the duration of the
     * read, then closed.
     */
    protected Vector<String> getPhoneList(String contactId) {
        final Vector<String> phoneList = new Vector<String>();
        Cursor phoneCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, ContactsContract.CommonDataKinds.Phone._ID + "=?", new String[]{contactId}, null);
        startManagingCursor(phoneCursor);

        Boolean firstPhoneExists = phoneCursor.moveToFirst();
        int phoneNumberIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        while (firstPhoneExists) {
            String number = phoneCursor.getString(phoneNumberIndex);
            phoneList.add(number.trim());
            firstPhoneExists = phoneCursor.moveToNext();
        }

        stopManagingCursor(phoneCursor);
        phoneCursor.close();
        return phoneList;
    }

    /**
     * This returns every address stored under the given email data row id, trimmed. If no row
     * matches, it returns an empty vector.
     */
    protected Vector<String> getEmailList(String contactId) {
        final Vector<String> emailList = new Vector<String>();
        Cursor emailCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null, ContactsContract.CommonDataKinds.Email._ID + "=?", new String[]{contactId}, null);
        startManagingCursor(emailCursor);

        Boolean firstEmailExists = emailCursor.moveToFirst();
        int emailAddressIndex = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
        while (firstEmailExists) {
            String emailAddress = emailCursor.getString(emailAddressIndex);
            emailList.add(emailAddress.trim());
            firstEmailExists = emailCursor.moveToNext();
        }

        stopManagingCursor(emailCursor);
        emailCursor.close();
        return emailList;
    }

    protected void sendEmail(String emailAddress, int emailBodyResourceId) {
        String[] emailAddressList = {emailAddress};
        Intent emailIntent = createEmailIntent(emailAddressList, emailBodyResourceId);
        startActivity(emailIntent);
    }

    protected void sendSMS(String singlephoneNumberEntry, int messageResourceId) {
        // If no activity can take the SMS intent, startActivity throws. The user then gets a
        // message instead of a crash.
        try {
            Intent intent = createSmsIntent(singlephoneNumberEntry, messageResourceId);
            startActivity(intent);
        } catch (Exception e) {
            viewHelper.showMessage(getResources().getString(R.string.unable_to_send_sms), true);
        }
    }

    /**
     * The subject always comes from phone_contact_invite_subject; only the body resource varies
     * per call.
     */
    private Intent createEmailIntent(String[] emailAddressList, int emailBodyResourceId) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailAddressList);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.phone_contact_invite_subject));
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(emailBodyResourceId));
        return emailIntent;
    }

    /**
     * "sms_body" and "address" are the extras read by the platform messaging app for this MIME
     * type.
     */
    private Intent createSmsIntent(String singlephoneNumberEntry, int messageResourceId) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("sms_body", getResources().getString(messageResourceId));
        intent.putExtra("address", singlephoneNumberEntry);
        intent.setType("vnd.android-dir/mms-sms");
        return intent;
    }

    /**
     * Perform search on Wamo and show result
     */
    private void searchPeopleInWamo() {
        // shows recommended people when the user's query is empty or the default text
        activityHelper.startTaskWithProgressBar(BaseRecommendActivity.this, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                String query = searchQuery.getText().toString();
                // This decides which list is shown. For example, "  " or the untouched starting
                // text shows recommended people, while "anna" shows search results.
                if ((query.trim().length() < 1) || (query.equals(defaultSearchText))) {
                    wamoUsersAdapter.setModelSource(recommendedFollowersModelSource);
                } else {
                    wamoUsersAdapter.setModelSource(wamoUsersModelSource);
                }

                // The refresh must happen before getTotal is read, so the total reflects the
                // source chosen above.
                wamoUsersAdapter.refresh();
                setListAdapter(listAdapter = wamoUsersAdapter);

                if (listAdapter.getTotal() == 0) {
                    onNoWamoResults();
                } else {
                    onWamoResults();
                }
                return null;
            }
        });
    }

    /**
     * This is a hook for subclasses, called after a Wamo load that returned at least one user. It
     * does nothing here.
     */
    protected void onWamoResults() {
    }

    /**
     * "No results" is only shown for a real query. An empty recommended list stays silent.
     */
    protected void onNoWamoResults() {
        String query = searchQuery.getText().toString();
        boolean canBeSearched = viewHelper.stringHasContent(query) && !query.equals(defaultSearchText);
        if (canBeSearched) {
            viewHelper.showMessage(getResources().getString(R.string.no_results), true);
        }
    }

    /**
     * Shows dialog for choosing whether a contact is picked for sms or e-mail
     */
    private void showEmailOrSmsDialog() {

        // The item order fixes the dialog indices below: 0 is SMS and 1 is email.
        final String[] smsEmailChoice = new String[]{
                sms, email,
        };

        final AlertDialog.Builder ab = new AlertDialog.Builder(BaseRecommendActivity.this);
        ab.setTitle(smsOrEmail);
        ab.setItems(smsEmailChoice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int choice) {
                switch (choice) {
                    case 0:
                        showSelectSmsActivity();
                        break;
                    case 1:
                        showSelectEmailActivity();
                        break;
                    default:
                        viewHelper.showMessage(R.string.unknown_option_selected, false);
                }
            }
        });

        ab.show();
    }

    protected Intent createSelectEmailIntent() {
        return new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
    }

    /**
     * on click listener for facebook button
     *
     * @return instance of View.OnClickListener
     */
    protected View.OnClickListener getFacebookOnClickListener() {
        // on clicking Facebook button user will initiate search on Facebook
        return new FacebookOnClickListener();
    }

    /**
     * on click listener for Wamo button
     *
     * @return instance of View.OnClickListener
     */
    protected View.OnClickListener getWamoOnClickListener() {
        // on clicking Wamo button user will initiate search in Wamo
        return new WamoOnClickListener();
    }

    /**
     * This is also used by detectAvailableIntents, so changing the URI changes both the
     * availability check and the picker.
     */
    protected Intent createSelectSmsIntent() {
        return new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
    }

    private void showSelectSmsActivity() {
        final Intent intent = createSelectSmsIntent();
        startActivityForResult(intent, REQUEST_CONTACTPICKER_SMS);
    }

    private void showSelectEmailActivity() {
        final Intent intent = createSelectEmailIntent();
        startActivityForResult(intent, REQUEST_CONTACTPICKER_EMAIL);
    }

    /**
     * Set Wamo button as selected and show Wamo recommended people
     */
    private void initializeWamoSearchButtonAndShowRecommendedFollowers() {
        wamoSearchButton.setSelected(true);
        showRecommendedFollowers();
    }

    /**
     * Shows Wamo recommended people in result list
     */
    private void showRecommendedFollowers() {
        // This only swaps the source and attaches the adapter. Unlike searchPeopleInWamo, it does
        // not refresh or run a progress task.
        wamoUsersAdapter.setModelSource(recommendedFollowersModelSource);
        setListAdapter(listAdapter = wamoUsersAdapter);
    }

    /**
     * This offers a choice dialog only when both pickers are available. With exactly one available
     * it opens that one directly, and with none it shows a message.
     */
    protected class ContactsOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (canSelectEmail) {
                if (canSelectSms) {
                    showEmailOrSmsDialog();
                } else {
                    showSelectEmailActivity();
                }
            } else if (canSelectSms) {
                showSelectSmsActivity();
            } else {
                viewHelper.showMessage(R.string.your_device_doesnt_support_this_feature, false);
            }
        }
    }

    protected class WamoOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            wamoSearchButton.setSelected(true);
            searchPeopleInWamo();

        }
    }

    protected class FacebookOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            wamoSearchButton.setSelected(false);

            // The adapter is replaced only when the current one is not already the Facebook
            // adapter, so repeated clicks reuse and refresh the same instance.
            if (listAdapter == null || !(listAdapter instanceof FacebookFriendsAdapter)) {
                listAdapter = facebookFriendsAdapter;
                setListAdapter(listAdapter);
            }

            listAdapter.refresh();

            final String query = searchQuery.getText().toString();
            final boolean canBeSearched = viewHelper.stringHasContent(query) && !query.equals(defaultSearchText);

            // This cast requires the current adapter, the Facebook adapter set above, to implement
            // ISearchable.
            if (canBeSearched) {
                ((ISearchable) listAdapter).search(query);
            }

        }
    }
}
