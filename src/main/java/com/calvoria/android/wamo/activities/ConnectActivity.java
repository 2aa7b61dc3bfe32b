/*
 * Lets the user search for other users and invite phone contacts by SMS or email. onCreate gives
 * the search fragment follow and unfollow callbacks, ties typing in the search field to showing,
 * hiding and querying that fragment, and probes which send and contact-pick intents the device can
 * resolve. The contacts button checks READ_CONTACTS and requests it if missing, and a grant leads
 * to showContacts. showContacts opens an SMS or email contact picker, or a dialog to choose
 * between them. The picked row comes back in onActivityResult, where its first phone number or
 * address is looked up and a prefilled SMS or email intent is started.
 */
package com.calvoria.android.wamo.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.adapters.FollowCallback;
import com.calvoria.android.wamo.activities.adapters.ObjectCallback;
import com.calvoria.android.wamo.activities.adapters.UnfollowCallback;
import com.calvoria.android.wamo.activities.base.BaseActivity;
import com.calvoria.android.wamo.fragments.ConnectSearchFragment;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import java.util.Vector;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class ConnectActivity extends BaseActivity {
    /**
     * The two picker codes are matched in onActivityResult. REQUEST_CONTACTS_ACCESS is matched in
     * onRequestPermissionsResult.
     */
    protected static final int REQUEST_CONTACTPICKER_EMAIL = 1;
    protected static final int REQUEST_CONTACTPICKER_SMS = 2;
    private static final int REQUEST_CONTACTS_ACCESS = 234;

    /**
     * All four flags start false and are set by detectAvailableIntents. The canSend flags gate
     * onActivityResult and the canSelect flags gate showContacts.
     */
    protected boolean canSendSms = false;
    protected boolean canSelectSms = false;
    protected boolean canSendEmail = false;
    protected boolean canSelectEmail = false;

    /**
     * Built in onCreate from userService and registered with the search fragment as its tick and
     * untick handlers.
     */
    protected ObjectCallback<Object, Boolean> onTickCallback;
    protected ObjectCallback<Object, Boolean> onUnTickCallback;

    @InjectView(R.id.wamoSearchButton)
    protected ImageButton wamoSearchButton;

    @InjectView(R.id.phoneSearchButton)
    protected ImageButton contactsSearchButton;

    @InjectView(R.id.navigationBack)
    private ImageButton navigationBack;

    @InjectView(R.id.pageNameText)
    protected TextView pageNameText;

    @InjectResource(R.string.sms)
    protected String sms;

    @InjectResource(R.string.email)
    protected String email;

    @InjectResource(R.string.sms_or_email)
    protected String smsOrEmail;

    @Inject
    protected IUserService userService;

    @InjectView(R.id.searchQuery)
    private EditText searchQuery;

    @InjectView(R.id.startSearch)
    private ImageButton startSearch;

    private ConnectSearchFragment connectSearchFragment;

    private String defaultSearchText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both callbacks capture userService, so it must already be set at this point.
        this.onTickCallback = new FollowCallback(this.userService);
        this.onUnTickCallback = new UnfollowCallback(this.userService);

        setContentView(R.layout.screen_connect);
        viewHelper.setPageName(pageNameText, R.string.connect_screen_title);
        viewHelper.hookUpBackButton(navigationBack, this);

        // searchQuery becomes a form field whose submit is linked to the startSearch button.
        viewHelper.setPageName(pageNameText, R.string.connect_screen_title)
                .prepareFormField(searchQuery)
                .markFormFieldToSubmit(searchQuery, startSearch)
                .hookUpBackButton(navigationBack, this);

        // The fragment is looked up by its id in the screen_connect layout, so that layout must
        // declare it with this id and type.
        connectSearchFragment = (ConnectSearchFragment) getSupportFragmentManager().findFragmentById(R.id.connect_search_fragment);
        connectSearchFragment.getView().setBackgroundColor(Color.WHITE);

        contactsSearchButton.setOnClickListener( new ContactsOnClickListener() );
        // The flags must be set before the contacts button can reach showContacts or a picker
        // result arrives, since they all default to false.
        detectAvailableIntents();

        // Whatever text the field holds at creation becomes the default. If it is non-empty it is
        // searched at once, and it is excluded from later searches.
        defaultSearchText = searchQuery.getText().toString();
        connectSearchFragment.registerCallbacks(this.onTickCallback, this.onUnTickCallback);
        if (defaultSearchText.length() > 0){
            connectSearchFragment.newSearchQuery(defaultSearchText);
        }

        wamoSearchButton.setSelected(true);
        searchQuery.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                String query = searchQuery.getText().toString();

                // With a default of "abc", typing until the field reads "abc" again, or clearing
                // it, hides the results and the keyboard rather than running a search.
                if(viewHelper.stringHasContent(query) && !query.equals(defaultSearchText)) {
                    showSearchResults(true);
                    connectSearchFragment.newSearchQuery(query);
                } else {
                    showSearchResults(false);
                    dismissKeyboard();
                }
            }
        });

        searchQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            Boolean consumed = false;
            // Only the GO action is consumed, hiding the keyboard. Other actions return false and
            // keep their default handling.
            if (actionId == EditorInfo.IME_ACTION_GO){
                InputMethodManager imm = (InputMethodManager) searchQuery.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchQuery.getWindowToken(), 0);
                consumed = true;
            }
            return consumed;
            }
        });
    }

    private void dismissKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if(this.getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        // A result counts as handled only with RESULT_OK and one of the two picker codes.
        // Cancelled or unknown results go to super.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CONTACTPICKER_EMAIL:
                    if (canSendEmail) {
                        // The last path segment of the picked URI is the data row id that
                        // getEmailList matches on. Only the first address found is used.
                        Vector<String> emails = getEmailList(data.getData().getLastPathSegment());
                        sendEmail(emails.get(0), R.string.phone_contact_invite_email);
                    } else {
                        viewHelper.showMessage(R.string.your_device_doesnt_support_this_feature, false);
                    }
                    handled = true;
                    break;
                case REQUEST_CONTACTPICKER_SMS:
                    if (canSendSms) {
                        // Same flow as the email case, but with the phone list and the SMS invite
                        // text.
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
            // if we didn't handle it, pass to super
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array means the request was interrupted, so it is ignored.
        if (requestCode == REQUEST_CONTACTS_ACCESS && grantResults.length > 0) {
            switch (grantResults[0]) {
                case PackageManager.PERMISSION_GRANTED:
                    showContacts();
                    break;
                case PackageManager.PERMISSION_DENIED:
                    // The settings hint appears only when the system will not show a rationale,
                    // which covers a denial with "don't ask again".
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                        Toast.makeText(this, "To enable Wamo to read your contacts please go to the phone settings, select Apps, select Wamo, select Permissions and grant permission to access your contacts.", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    /**
     * Works out which events our target platform can handle.
     */
    protected void detectAvailableIntents() {
        // sms
        String phoneNumber = "invalidPhoneNumber"; // dummy number
        // The placeholder number and address only let the intents be built. The device can do an
        // action when queryIntentActivities finds at least one activity for it.
        Intent smsIntent = createSmsIntent(phoneNumber, R.string.phone_contact_invite_sms);
        canSendSms = getPackageManager().queryIntentActivities(smsIntent, 0).size() > 0;
        canSelectSms = getPackageManager().queryIntentActivities(createSelectSmsIntent(), 0).size() > 0;
        // email
        String[] emailAddresses = {"invalidEmailAddress"}; // dummy address
        Intent emailIntent = createEmailIntent(emailAddresses, R.string.phone_contact_invite_email);
        canSendEmail = getPackageManager().queryIntentActivities(emailIntent, 0).size() > 0;
        canSelectEmail = getPackageManager().queryIntentActivities(createSelectEmailIntent(), 0).size() > 0;
    }

    /**
     * Given the contact id from the db, returns a vector of phone numbers (as strings)
     *
     * @param contact_id of contact
     * @return Vector of strings
     */

    // get phone numbers from db...
    @SuppressWarnings("deprecation")
    protected Vector<String> getPhoneList(String contact_id) {
        Vector<String> phoneList = new Vector<String>();

        // The selection matches Phone._ID against the picked row id, so this normally returns that
        // single data row rather than every number of a contact.
        Cursor cursor = getContentResolver().query(
                Phone.CONTENT_URI,
                null,
                Phone._ID + "=?",
                new String[]{contact_id},
                null
        );
        // The cursor is unmanaged and closed before returning, so the activity keeps no reference
        // to it.
        startManagingCursor(cursor);

        Boolean numbersExist = cursor.moveToFirst();

        // The column index is looked up once and reused for every row. Each number is trimmed
        // before it is stored.
        int phoneNumberColumnIndex = cursor.getColumnIndex(Phone.NUMBER);

        while (numbersExist) {
            String phoneNumber = cursor.getString(phoneNumberColumnIndex);
            phoneList.add(phoneNumber.trim());
            numbersExist = cursor.moveToNext();
        }
        stopManagingCursor(cursor);
        cursor.close();
        return phoneList;
    }

    @SuppressWarnings("deprecation")
    protected Vector<String> getEmailList(String contact_id) {
        Vector<String> emailList = new Vector<String>();

        // Mirrors getPhoneList, matching Email._ID and reading the address from Email.DATA.
        Cursor cursor = getContentResolver().query(
                Email.CONTENT_URI,
                null,
                Email._ID + "=?",
                new String[]{contact_id},
                null
        );
        startManagingCursor(cursor);

        Boolean emailsExist = cursor.moveToFirst();

        int emailColumnIndex = cursor.getColumnIndex(Email.DATA);

        while (emailsExist) {
            String emailAddress = cursor.getString(emailColumnIndex);
            emailList.add(emailAddress.trim());
            emailsExist = cursor.moveToNext();
        }
        stopManagingCursor(cursor);
        cursor.close();
        return emailList;
    }

    protected void sendEmail(String emailAddress, int stringId) {
        String[] emailAddressList = {emailAddress};
        Intent emailIntent = createEmailIntent(emailAddressList, stringId);
        startActivity(emailIntent);
    }

    /**
     * Any exception from building or starting the SMS intent, such as no activity to handle it,
     * becomes a user message instead of leaving this method.
     */
    protected void sendSMS(String phoneNumber, int stringId) {
        try {
            Intent smsIntent = createSmsIntent(phoneNumber, stringId);
            startActivity(smsIntent);
        } catch (Exception e) {
            viewHelper.showMessage(getResources().getString(R.string.unable_to_send_sms), true);
        }
    }

    /**
     * The intent is an ACTION_SEND of type text/plain. Its subject is the shared invite subject
     * and its body is the string resource given by stringId.
     */
    private Intent createEmailIntent(String[] emailAddressList, int stringId) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddressList);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.phone_contact_invite_subject));
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(stringId));
        return emailIntent;
    }

    /**
     * The intent is an ACTION_VIEW with the SMS MIME type and passes the body and recipient as the
     * "sms_body" and "address" extras.
     */
    private Intent createSmsIntent(String phoneNumber, int stringId) {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.putExtra("sms_body", getResources().getString(stringId));
        smsIntent.putExtra("address", phoneNumber);
        smsIntent.setType("vnd.android-dir/mms-sms");
        return smsIntent;
    }

    private void showSearchResults(Boolean show) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // A transaction is committed only when the fragment's visibility differs from the request,
        // so repeated calls with the same value do nothing. An uncommitted transaction is simply
        // dropped.
        if (connectSearchFragment.isVisible() != show) {
            ft.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
            if (show) {
                ft.show(connectSearchFragment);
            } else {
                ft.hide(connectSearchFragment);
            }
            ft.commit();
        }
    }

    private int getContactsPermission() { return ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS); }

    private Boolean hasPermissionToReadContacts() { return getContactsPermission() == PackageManager.PERMISSION_GRANTED; }

    private void showContacts() {
        // if only email is possible, show the email contact activity
        if (canSelectEmail) {
            // show dialog to ask whether advertising via sms or email
            // but only if sms is an option
            if (canSelectSms) {
                showEmailOrSmsDialog();
            } else {
                showSelectEmailActivity();
            }
        } else if (canSelectSms) {
            // otherwise, if only sms, show the contact sms selector
            showSelectSmsActivity();
        } else {
            // nothing possible
            viewHelper.showMessage(R.string.your_device_doesnt_support_this_feature, false);
        }
    }

    private void showEmailOrSmsDialog() {
        // The item order must match the switch below: index 0 is SMS and index 1 is email.
        String[] items = new String[]{sms, email};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(smsOrEmail);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case 0:
                        showSelectSmsActivity();
                        break;
                    case 1:
                        showSelectEmailActivity();
                        break;
                    default:
                        viewHelper.showMessage(R.string.unknown_option_selected, false);
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Both pickers list data rows, so the URI they return ends in a data row id that the _ID
     * queries in getPhoneList and getEmailList can match.
     */
    protected Intent createSelectSmsIntent(){
        return new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
    }

    protected Intent createSelectEmailIntent(){
        return new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
    }

    private void showSelectSmsActivity(){
        Intent intent = createSelectSmsIntent();
        startActivityForResult(intent, REQUEST_CONTACTPICKER_SMS);
    }

    private void showSelectEmailActivity(){
        Intent intent = createSelectEmailIntent();
        startActivityForResult(intent, REQUEST_CONTACTPICKER_EMAIL);
    }

    protected class ContactsOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The permission is checked on every click, so a grant made later in system settings
            // takes effect without restarting the activity.
            if (hasPermissionToReadContacts()){
                showContacts();
            }
            else {
                ActivityCompat.requestPermissions(ConnectActivity.this,
                        new String[] { Manifest.permission.READ_CONTACTS },
                        REQUEST_CONTACTS_ACCESS);
            }
        }
    }
}
