/*
 * Builds and binds the app's list rows for lists, items, recommendations, challenges, rewards and
 * people, and wires their taps to activity launches, service calls and caller-supplied callbacks.
 * Service and validation failures end in handleException, which maps each exception type to a
 * toast; toasts are posted to a main-looper handler, so handlers running on the single-thread
 * executor can report errors. Emotion rating is handled by the inner EmotionButtonContainer, one
 * per rating except INDIFFERENT. These containers share a click listener that updates the item's
 * counts and rating locally before rating it remotely on the executor. Most populate methods reuse
 * the view they are given when its id matches the expected root id, and inflate a fresh row
 * otherwise.
 */
package com.calvoria.android.wamo.activities.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.EmotionUserListActivity;
import com.calvoria.android.wamo.activities.ListItemsActivity;
import com.calvoria.android.wamo.activities.PersonActivity;
import com.calvoria.android.wamo.activities.ViewChallengeActivity;
import com.calvoria.android.wamo.activities.ViewItemActivity;
import com.calvoria.android.wamo.activities.ViewMyRewardActivity;
import com.calvoria.android.wamo.activities.adapters.ObjectCallback;
import com.calvoria.android.wamo.activities.exceptions.ValidationException;
import com.calvoria.android.wamo.activities.helpers.interfaces.IViewHelper;
import com.calvoria.android.wamo.entities.Challenge;
import com.calvoria.android.wamo.entities.FacebookFriend;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.ItemList;
import com.calvoria.android.wamo.entities.ItemListWithItemIds;
import com.calvoria.android.wamo.entities.MyReward;
import com.calvoria.android.wamo.entities.RecommendedItem;
import com.calvoria.android.wamo.entities.RecommendedItemList;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.Rating;
import com.calvoria.android.wamo.services.APIErrorMessage;
import com.calvoria.android.wamo.services.exceptions.APIConnectionFailedException;
import com.calvoria.android.wamo.services.exceptions.EmailAddressNotFoundException;
import com.calvoria.android.wamo.services.exceptions.IErrorContainer;
import com.calvoria.android.wamo.services.exceptions.LoginFailedException;
import com.calvoria.android.wamo.services.exceptions.LogoutFailedException;
import com.calvoria.android.wamo.services.exceptions.NoInternetException;
import com.calvoria.android.wamo.services.exceptions.PinInvalidException;
import com.calvoria.android.wamo.services.exceptions.UnauthorizedToViewAListException;
import com.calvoria.android.wamo.services.exceptions.UnauthorizedToViewAnItemException;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.IItemService;
import com.calvoria.android.wamo.services.interfaces.IListService;
import com.calvoria.android.wamo.views.FlipperButton;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import roboguice.inject.ContextSingleton;
import roboguice.inject.InjectResource;

/**
 * RoboGuice scopes one instance to each context, so the injected services and resource strings
 * below are shared by every row built through that instance.
 */
@ContextSingleton
public class ViewHelper implements IViewHelper {
    /**
     * Static, so each construction overwrites it, and every instance and every listener created
     * earlier reads the latest value when it launches activities or shows toasts.
     */
    private static Context context;

    public static final int DEFAULT_IMAGE_QUALITY = 70;

    /**
     * Filled lazily by getWindowManager on first use and reused after that.
     */
    private WindowManager windowManager;

    /**
     * Toast texts picked by handleException; the two with_cause strings are format strings that
     * receive the exception message through String.format.
     */
    @InjectResource(R.string.login_failed) private String loginFailedMessage;
    @InjectResource(R.string.login_failed_with_cause) private String loginFailedMessageWithCause;
    @InjectResource(R.string.logout_failed) private String logoutFailedMessage;
    @InjectResource(R.string.logout_failed_with_cause) private String logoutFailedMessageWithCause;
    @InjectResource(R.string.no_internet_connection_provided) private String noInternetConnectionError;
    @InjectResource(R.string.follow_to_view_list) private String youMustFollowToSeeList;
    @InjectResource(R.string.follow_to_view_item) private String youMustFollowToViewItem;
    @InjectResource(R.string.pin_invalid) private String pinInvalid;
    @InjectResource(R.string.email_address_unknown) private String emailAddressNotFound;
    @InjectResource(R.string.unknown_api_error) private String unknownApiError;

    /**
     * Picked by getListDescriptionForRating; the love text is also the fallback for any rating
     * without its own case.
     */
    @InjectResource(R.string.love_list_description) private String loveListDescription;
    @InjectResource(R.string.hate_list_description) private String hateListDescription;
    @InjectResource(R.string.want_list_description) private String wantListDescription;
    @InjectResource(R.string.need_list_description) private String needListDescription;

    @InjectResource(R.string.facebook_profile_photo_url) private String facebookProfilePhotoUrl;

    /**
     * Bound to the main looper when the class loads, so posting to it runs a toast on the UI
     * thread whatever thread posted it.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Keys into the inner maps of emotionTheme, read back by
     * EmotionButtonContainer.setEmotionCounterSelected.
     */
    private static final String BGCOLOR_KEY = "bgColor";
    private static final String TEXTCOLOR_KEY = "textColor";
    private static final String IMAGE_RESOURCE_KEY = "imageResource";

    // Counter colours and icon, keyed by whether the emotion is selected
    private final HashMap<Boolean, HashMap<String, Integer>> emotionTheme = new HashMap<Boolean, HashMap<String, Integer>>() {
        {
            // Double-brace initialisation creates anonymous HashMap subclasses, and each of them
            // keeps a reference to its enclosing object.
            put(true, new HashMap<String, Integer>() {
                {
                    put(BGCOLOR_KEY, R.color.emotionButtonDeselectedBackground);
                    put(IMAGE_RESOURCE_KEY, R.drawable.emotion_count_on);
                    put(TEXTCOLOR_KEY, R.color.lightTextColour);
                }
            });
            put(false, new HashMap<String, Integer>() {
                {
                    put(BGCOLOR_KEY, R.color.white);
                    put(IMAGE_RESOURCE_KEY, R.drawable.emotion_count_off);
                    put(TEXTCOLOR_KEY, R.color.emotionDeselectedText);
                }
            });
        }
    };

    /**
     * Replaced by the three-argument hookUpEmotionButtons overload; once replaced, later ratings
     * and recommendation deletes on this instance all go through the new service.
     */
    @Inject private IItemService itemService;
    @Inject private IListService listService;

    /**
     * Writes the shared static context, so the newest instance's context is used everywhere in
     * this class.
     */
    @Inject
    public ViewHelper(Context context) {
        this.context = context;
    }

    @Override
    public View generateListItem() {
        // Default row layout for lists; the other generate calls pass a specific layout.
        return generateListItem(R.layout.row_list);
    }

    @Override
    public View generateListItem(int layoutId) {
        // With a null parent the root's layout_ attributes in the XML produce no LayoutParams
        // until the view is attached somewhere.
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

    @Override
    public void startActivity(final Class<? extends Activity> clazz) {
        WamoApplication.getUiHandler().post(new Runnable() {
            public void run() {
                Intent intent = new Intent(ViewHelper.context.getApplicationContext(), clazz);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ViewHelper.context.getApplicationContext().startActivity(intent);
            }
        });
    }

    /**
     * setFlags replaces every flag the caller already put on the intent with NEW_TASK alone,
     * rather than adding to them.
     */
    public void startActivity(final Intent intent) {
        WamoApplication.getUiHandler().post(new Runnable() {
            public void run() {
                ViewHelper.context.getApplicationContext().startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
    }

    /**
     * On a tap the listener walks every container. The tapped one toggles, and every other one is
     * deselected, losing one count only if it had been selected. Example: the item is rated LOVE
     * with love 5 and want 2, and the user taps WANT. Love drops to 4 and is deselected, want
     * rises to 3 and is selected, the item's rating becomes WANT and rateItem(WANT) is queued.
     * Counts move one at a time in the order of Rating.values().
     */
    private OnClickListener getEmotionButtonsClickListener(Context context, final ArrayList<EmotionButtonContainer> emotionButtonContainers, final Item item, final Rating emotion, final Callable<Void> ratingChanged) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (final EmotionButtonContainer emotionButtonContainer : emotionButtonContainers) {
                    // The tapped view is matched to its container with equals against that
                    // container's emotion button.
                    if (emotionButtonContainer.isMyEmotionButton((Button) v)) {
                        if (!emotionButtonContainer.isEmotionButtonSelected()) {
                            incrementEmotionCounter(item, emotionButtonContainer);
                            emotionButtonContainer.setButtonSelected(true);
                            // The item is updated before the callback runs, so ratingChanged
                            // already sees the new rating.
                            item.setRating(emotion);

                            try {
                                // Callback failures are only logged, not shown, and the remote
                                // rating below is still sent.
                                if(ratingChanged != null) ratingChanged.call();
                            } catch (Exception e) {
                                Log.e(ViewHelper.this.getClass().getCanonicalName(), "Exception", e);
                            }

                            // Items with a null or non-positive id change only locally; no service
                            // call is made for them.
                            if (item.getId() != null && item.getId() > 0) {
                                // The single-thread executor runs rate calls one at a time in the
                                // order they were queued. A ServiceException becomes a toast, and
                                // the local count and selection stay as they are.
                                WamoApplication.getSingleThreadExecutor().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            itemService.rateItem(WamoApplication.instance().getCurrentUser(), item, emotion);
                                        } catch (ServiceException e) {
                                            handleException(e);
                                        }
                                    }
                                });
                            }
                        } else {
                            // Tapping the selected emotion clears it only on another user's item;
                            // on the current user's own item this branch does nothing. Both ids
                            // are compared by their int values.
                            if (item.getUserId().intValue() != WamoApplication.instance().getCurrentUser().getId().intValue()) {
                                decrementEmotionCounter(item, emotionButtonContainer);
                                emotionButtonContainer.setButtonSelected(false);

                                WamoApplication.getSingleThreadExecutor().execute(new Runnable() {
                                    public void run() {
                                        try {
                                            // Clearing is sent as an INDIFFERENT rating for the
                                            // same item.
                                            itemService.rateItem(WamoApplication.instance().getCurrentUser(), item, Rating.INDIFFERENT);
                                        } catch (ServiceException e) {
                                            handleException(e);
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // The count drops only for a button that was selected, so one tap moves
                        // each total by at most one.
                        if (emotionButtonContainer.isEmotionButtonSelected()) {
                            decrementEmotionCounter(item, emotionButtonContainer);
                        }
                        // Deselecting again is harmless for buttons that were already off, and it
                        // also resets their counter theme.
                        emotionButtonContainer.setButtonSelected(false);
                    }
                }
            }
        };
    }

    /**
     * The buttons' order in the list must match the flipper's children, because the displayed
     * child is picked by the tapped button's list index.
     */
    private View.OnClickListener getFlipperButtonsClickListener(final List<FlipperButton> flipperButtons, final ViewFlipper viewFlipper) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(FlipperButton button : flipperButtons) {
                    if(button.equals(v)) {
                        v.setSelected(true);
                        // indexOf uses the same equals, so it returns the first list position
                        // equal to the tapped button.
                        viewFlipper.setDisplayedChild(flipperButtons.indexOf(button));
                    } else {
                        button.setSelected(false);
                    }
                }
            }
        };
    }

    @Override
    public IViewHelper setPageName(TextView title, int pageName) {
        // The string id is resolved through the title view's own context resources.
        return setPageName(title, title.getContext().getResources().getString(pageName));
    }

    @Override
    public IViewHelper setPageName(TextView title, String pageName) {
        // The tracker receives the name in its given case, while the title shows it upper-cased in
        // the default locale.
        WamoApplication.instance().sendTracker(pageName);
        title.setText(pageName.toUpperCase(Locale.getDefault()));
        return this;
    }

    @Override
    public IViewHelper hookUpEmotionButtons(View buttonContainer, final Item item, final Callable<Void> ratingCallback) {
        ArrayList<EmotionButtonContainer> emotionButtons = new ArrayList<EmotionButtonContainer>();

        for(Rating rating : Rating.values()) {
            if(rating != Rating.INDIFFERENT) {
                emotionButtons.add(new EmotionButtonContainer(rating, (LinearLayout) buttonContainer.findViewById(rating.getButtonContainerId())));
            }
        }

        for (final EmotionButtonContainer emotionButton : emotionButtons) {
            emotionButton.setButtonSelectedByItem(item);
            // Each button gets its own listener bound to its rating, but they all share the same
            // containers and item.
            emotionButton.setEmotionOnClickListener(getEmotionButtonsClickListener(buttonContainer.getContext(), emotionButtons, item, emotionButton.rating, ratingCallback));
            // The counter button opens EmotionUserListActivity with the item and rating as extras.
            // It is started from the tapped view's context, so no NEW_TASK flag is set here.
            emotionButton.setEmotionCountOnClickListener(createEmotionCounterClickListener(item, emotionButton.rating));
            emotionButton.setEmotionCount(item.getEmotionCount(emotionButton.rating));
        }
        return this;
    }

    private View.OnClickListener createEmotionCounterClickListener(final Item item, final Rating rating) {
        return new View.OnClickListener() {
            public void onClick(final View view) {
                Intent intent = new Intent(view.getContext(), EmotionUserListActivity.class);
                intent.putExtra("item", item);
                intent.putExtra("rating", rating);
                view.getContext().startActivity(intent);
            }
        };
    }

    @Override
    public IViewHelper hookUpFlipperButtons(ViewFlipper viewFlipper, List<FlipperButton> flipperButtons) {
        // One listener instance is shared by every flipper button.
        final View.OnClickListener clickListener = getFlipperButtonsClickListener(flipperButtons, viewFlipper);

        for(FlipperButton flipperButton : flipperButtons) {
            flipperButton.setOnClickListener(clickListener);
        }
        return this;
    }

    @Override
    public IViewHelper hookUpFollowButtons(View followButton) {
        // The follow toggle only flips its own selected state; no service call happens here.
        followButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(!view.isSelected());
            }
        });
        return this;
    }

    @Override
    public int pxForDp(Context context, int dp) {
        Resources r = context.getResources();
        // applyDimension returns a float and the cast truncates toward zero. Example: 3 dp at
        // density 1.5 gives 4.5, which becomes 4 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    @Override
    public IViewHelper prepareFormField(EditText field) {
        return prepareFormField(field, true);
    }

    @Override
    public IViewHelper prepareFormField(final EditText field, boolean showOriginalWhenBlank) {
        field.setSelectAllOnFocus(true);

        if (showOriginalWhenBlank) {
            field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                // Captured once, when this listener is created during the call, not when focus
                // changes.
                private final String originalValue = field.getText().toString();

                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    EditText editText = (EditText) view;
                    if (!hasFocus && editText.getText().toString().trim().length() == 0) {
                        editText.setText(originalValue);
                    }
                }
            });
        }
        return this;
    }

    @Override
    public IViewHelper preparePasswordField(final EditText field) {
        field.setSelectAllOnFocus(true);

        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            private final String originalValue = field.getText().toString();

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                EditText editText = (EditText) view;
                if (!hasFocus && editText.getText().toString().trim().length() == 0) {
                    editText.setText(originalValue);
                }
            }
        });

        field.addTextChangedListener(new TextWatcher() {
            private final String originalValue = field.getText().toString();
            // The original input type is captured at hook-up. Masking happens only while the type
            // still equals it, so it runs once per departure from the original text and not on
            // every keystroke.
            private final int originalInputType = field.getInputType();

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                if (!field.getText().toString().equals(originalValue) && field.getInputType() == originalInputType) {
                    // Changing the input type can move the cursor, so the selection is saved first
                    // and restored after.
                    int originalCursorStartPosition = field.getSelectionStart();
                    int originalCursorEndPosition = field.getSelectionEnd();
                    field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    field.setSelection(originalCursorStartPosition, originalCursorEndPosition);
                } else if (field.getText().toString().equals(originalValue)) {
                    field.setInputType(originalInputType);
                }
            }

            // Required by TextWatcher; only onTextChanged does any work.
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            public void afterTextChanged(Editable editable) {

            }
        });

        return this;
    }

    private IViewHelper showConnectionFailed(Context context) {
        // Shows a fixed resource message, ignoring whatever detail the exception carried.
        showToastWithUIThread(context, R.string.could_not_connect_to_api, Toast.LENGTH_LONG);
        return this;
    }

    private IViewHelper showLoginFailed(Context context, String message) {
        // A null or whitespace-only message gives the plain login-failed text; otherwise the
        // message is formatted into the with-cause text. In both cases the toast gets the warning
        // background.
        showCustomToastWithUIThread(context, isEmptyString(message) ? loginFailedMessage : loginError(message), Toast.LENGTH_LONG, R.drawable.shape_toast_warning);
        return this;
    }

    private IViewHelper showError(Context context, String apiError, int duration) {
        showToastWithUIThread(context, apiError, duration);
        return this;
    }

    @Override
    public IViewHelper handleException(Exception exception) {
        StringBuilder errorText;
        if (exception instanceof LoginFailedException) {
            showLoginFailed(context, exception.getMessage());
        } else if (exception instanceof NoInternetException) {
            showError(context, noInternetConnectionError, Toast.LENGTH_SHORT);
        } else if (exception instanceof LogoutFailedException) {
            showLogoutFailed(context, exception.getMessage());
        } else if (exception instanceof APIConnectionFailedException) {
            showConnectionFailed(context);
        } else if (exception instanceof PinInvalidException) {
            showError(context, pinInvalid, Toast.LENGTH_SHORT);
        } else if (exception instanceof EmailAddressNotFoundException) {
            showError(context, emailAddressNotFound, Toast.LENGTH_SHORT);
        } else if (exception instanceof UnauthorizedToViewAListException) {
            showError(context, youMustFollowToSeeList, Toast.LENGTH_LONG);
        } else if (exception instanceof UnauthorizedToViewAnItemException) {
            showError(context, youMustFollowToViewItem, Toast.LENGTH_LONG);
        } else if (exception instanceof ValidationException) {
            showError(context, exception.getMessage(), Toast.LENGTH_LONG);
        } else if (exception instanceof IErrorContainer) {
            // Each API error becomes one line ending in a newline. Known errors are formatted by
            // formatError. An unknown one shows the generic text and is reported to Flurry with
            // the response code, once for each unknown entry. An empty error list produces an
            // empty message.
            errorText = new StringBuilder("");
            IErrorContainer iErrorContainer = (IErrorContainer) exception;
            for(APIErrorMessage error : iErrorContainer.getErrorMessages()) {
                if(error.responseError != null) {
                    errorText.append(formatError(error.responseError)).append("\n");
                } else {
                    errorText.append(unknownApiError).append("\n");
                    FlurryAgent.onError("Api Error", String.valueOf(iErrorContainer.getResponseCode()), exception);
                }
            }
            showError(context, errorText.toString(), Toast.LENGTH_LONG);
        } else {
            // The exception message, which may be null, is sent to Flurry alongside the exception
            // itself.
            FlurryAgent.onError("Api Error", exception.getMessage(), exception);
            showError(context, unknownApiError, Toast.LENGTH_LONG);
        }

        return this;
    }

    /**
     * Turns underscores in the key into spaces, capitalises the first character and joins the
     * values with ", ". Example: key "email_address" with values ["is taken", "is invalid"] gives
     * "Email address: is taken, is invalid". The key needs at least one character for substring(0,
     * 1).
     */
    private String formatError(Map.Entry<String, ArrayList<String>> errors) {
        String model = errors.getKey().replace("_", " ");
        model = model.substring(0, 1).toUpperCase(Locale.getDefault()) + model.substring(1);
        String details = "";
        for(int i = 0; i < errors.getValue().size(); i++) {
            String detail = errors.getValue().get(i);
            if(i > 0) {
                details += ", ";
            }
            details += detail;
        }
        return model + ": " + details;
    }

    private boolean isEmptyString(String message) {
        // Null and whitespace-only strings both count as empty.
        return (message == null || message.trim().isEmpty());
    }

    private String logoutError(String message) {
        // Uses String.format with the default locale.
        return String.format(logoutFailedMessageWithCause, message);
    }

    private String loginError(String message) {
        return String.format(loginFailedMessageWithCause, message);
    }

    private IViewHelper showLogoutFailed(Context context, String message) {
        showToastWithUIThread(context, isEmptyString(message) ? logoutFailedMessage : logoutError(message), Toast.LENGTH_LONG);
        return this;
    }


    @Override
    public void showMessage(String message, boolean showLongMessage) {
        // Uses the shared static context, not a caller's context.
        showToastWithUIThread(context, message, showLongMessage ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    @Override
    public void showMessage(int message, boolean showLongMessage) {
        showToastWithUIThread(context, context.getResources().getString(message), showLongMessage ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    @Override
    public int dpForPx(Context context, int px) {
        // Divides by density and rounds to the nearest int, rounding halves up. Example: 5 px at
        // density 2 gives 2.5, which becomes 3 dp. pxForDp truncates instead, so the two are not
        // exact inverses.
        return Math.round((float) px / context.getResources().getDisplayMetrics().density);
    }

    private WindowManager getWindowManager() {
        // Fetched from the static context on the first call only.
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    @Override
    public int getScreenWidth() {
        // Width of the default display in pixels.
        return getWindowManager().getDefaultDisplay().getWidth();
    }

    @Override
    public int getScreenHeight() {
        return getWindowManager().getDefaultDisplay().getHeight();
    }

    @Override
    public int getMinScreenDimension() {
        // Returns the smaller side; for example, 1080 by 1920 gives 1080. Each getter is called
        // twice.
        return getScreenWidth() < getScreenHeight() ? getScreenWidth() : getScreenHeight();
    }

    @Override
    public IViewHelper markFormFieldToSubmit(TextView lastField, final View viewToClick) {
        lastField.setImeOptions(EditorInfo.IME_ACTION_GO);
        lastField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    viewToClick.performClick();
                }
                return false;
            }
        });
        return this;
    }

    private void showToastWithUIThread(final Context context, final int messageId, final int lengthToast) {
        // The toast appears after the current main-thread work finishes, even when this is called
        // on the UI thread.
        uiHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, messageId, lengthToast).show();
            }
        });
    }

    private void showToastWithUIThread(final Context context, final String message, final int lengthToast) {
        uiHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, message, lengthToast).show();
            }
        });
    }

    private void showCustomToastWithUIThread(final Context context, final String message, final int lengthToast, final int bgResourceID) {
        uiHandler.post(new Runnable() {
            public void run() {
                // Same as the plain toast, but its view gets the given background resource before
                // showing.
                Toast myToast = Toast.makeText(context, message, lengthToast);
                myToast.getView().setBackgroundResource(bgResourceID);
                myToast.show();
            }
        });
    }

    @Override
    public BitmapFactory.Options getDefaultBitmapOptions() {
        // inSampleSize 1 decodes at full size, and ARGB_8888 takes four bytes per pixel; for
        // example, a 1000 by 1000 image needs about 4 MB.
        BitmapFactory.Options bitmapOpts = new BitmapFactory.Options();
        bitmapOpts.inSampleSize = 1;
        bitmapOpts.inPurgeable = true;
        bitmapOpts.inInputShareable = true;
        bitmapOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return bitmapOpts;
    }

    @Override
    public int getDefaultImageQuality() {
        return DEFAULT_IMAGE_QUALITY;
    }

    @Override
    public IViewHelper hookUpBackButton(ImageButton backButton, final Activity activity) {
        // Finishes the given activity instead of going through the system back handling.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });

        return this;
    }

    /**
     * The icon id comes from the Rating constant itself.
     */
    public int getEmotionIconIdForRating(Rating rating) { return rating.getImageResourceId(); }

    public String getListDescriptionForRating(Rating rating) {
        String listDescription;
        // HATE, WANT and NEED have their own texts; LOVE and any other constant, INDIFFERENT
        // included, get the love text. A null rating throws NullPointerException at the switch.
        switch (rating) {
            case HATE: listDescription = hateListDescription;
                break;
            case WANT: listDescription = wantListDescription;
                break;
            case NEED: listDescription = needListDescription;
                break;
            default: listDescription = loveListDescription;
                break;
        }
        return listDescription;
    }

    public void showEmotionIconForRating(ImageView emotionLabel, Rating selectedEmotion) {
        // A null rating hides the label with GONE, so it takes no layout space.
        if (selectedEmotion != null) {
            emotionLabel.setVisibility(View.VISIBLE);
            emotionLabel.setImageResource(getEmotionIconIdForRating(selectedEmotion));
        } else {
            emotionLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates a fresh default row and passes selectingLists as false, so no follow toggle is
     * wired for this row.
     */
    @Override
    public View createListView(ItemListWithItemIds list, Callable<Void> buttonCallback) {
        // The count shown comes from list.getItemIds().length inside createListView.
        return createListView(0, list.getImageUrl(), list.getTitle(), list.getItemsCount(), list, generateListItem(), false, buttonCallback);
    }

    @Override
    public View populateListView(ItemListWithItemIds bindList, View view, Callable<Void> buttonCallback) {
        // Reuses the given view when its id matches the list row root; otherwise createListView
        // inflates a new one.
        return createListView(0, bindList.getImageUrl(), bindList.getTitle(), bindList.getItemsCount(), bindList, view, false, buttonCallback);

    }

    @Override
    public View populateSelectListView(ItemListWithItemIds bindSelectList, View view) {
        // Uses the selecting mode with a null callback, so the follow toggle appears and tapping
        // it only flips its selection.
        return createListView(0, bindSelectList.getImageUrl(), bindSelectList.getTitle(), bindSelectList.getItemsCount(), bindSelectList, view, true, null);
    }

    /**
     * Shows the list's follow button as a toggle tagged with the list id. The toggle happens on the
     * UI thread at the tap, so quick taps each flip it; the callback then runs on the
     * single-thread executor.
     */
    private void hookUpListsButtonForSelecting(View view, final ItemList list, final Callable<Void> buttonCallback) {
        // Looked up twice: once to show the button and once to cast and wire it.
        view.findViewById(R.id.followButton).setVisibility(View.VISIBLE);
        ImageButton followButton = (ImageButton) view.findViewById(R.id.followButton);
        followButton.setTag(list.getId());
        followButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final ImageButton button = (ImageButton) v;
                button.setSelected(!button.isSelected());
                WamoApplication.getSingleThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The executor task is queued even when there is no callback; it then does
                        // nothing.
                        if(buttonCallback != null) {
                            try {
                                buttonCallback.call();
                            } catch (Exception e) {
                                // Callback failures become toasts through handleException, posted
                                // back to the UI thread.
                                handleException(e);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public View createListView(int listImageResourceID, String imageUrl, String listName, int numberItems, ItemListWithItemIds list, View listView, boolean selectingLists, final Callable<Void> buttonCallback) {
        // A recycled view of another row kind, or none at all, is replaced by a freshly inflated
        // default row.
        if(listView == null || listView.getId() != R.id.container_list_id) {
            listView = generateListItem();
        }
        showUserName(list, listView);
        showListImage(listImageResourceID, imageUrl, listView);
        showListName(listName, listView);
        // When getItemIds() is null, the numberItems argument is used instead; for example, null
        // ids with numberItems 7 show the text for seven items.
        int listItemCount = list.getItemIds() != null ? list.getItemIds().length : numberItems;
        changeListItemNumber(listItemCount, listView);
        if(list != null) {
            setOnClickListenerForListView(list, listView);
            hookUpButtonsForListView(list, listView, selectingLists, buttonCallback);
        }

        return listView;
    }

    private void hookUpButtonsForListView(ItemListWithItemIds list, View listView, boolean selectingLists, final Callable<Void> buttonCallback) {
        if(selectingLists) {
            hookUpListsButtonForSelecting(listView, list, buttonCallback);
        }
    }

    private void setOnClickListenerForListView(final ItemListWithItemIds list, View listView) {
        // Rows without a listBackground view keep no tap action. The NEW_TASK flag lets the launch
        // work from the stored context even when it is not an Activity.
        View listBackground = listView.findViewById(R.id.listBackground);
        if(listBackground != null) {
            listBackground.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    context.startActivity(new Intent(context, ListItemsActivity.class)
                            .putExtra("list", list)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            });
        }
    }

    private void showListName(String listName, View listView) {
        // Rows without a listName view are left unchanged.
        TextView listNameField = (TextView) listView.findViewById(R.id.listName);
        if(listNameField != null) {
            listNameField.setText(listName);
        }
    }

    private void showListImage(int listImageResourceID, String imageUrl, View listView) {
        SimpleDraweeView listImage = (SimpleDraweeView) listView.findViewById(R.id.listImage);
        // A URL wins over a resource id. With neither a URL nor a positive id, the view keeps
        // whatever image it already showed, which matters for recycled rows.
        if(listImage != null) {
            if (imageUrl != null) {
                listImage.setImageURI(Uri.parse(imageUrl));
            } else if (listImageResourceID > 0) {
                listImage.setImageResource(listImageResourceID);
            }
        }
    }

    private void showUserName(ItemListWithItemIds list, View listView) {
        // The @-prefixed owner name and its separator are shown or hidden together. If either view
        // is missing from the layout, both are left untouched.
        TextView ownerUsername = (TextView) listView.findViewById(R.id.userName);
        TextView separator = (TextView) listView.findViewById(R.id.separator);
        if(ownerUsername != null && separator != null) {
            if(list.getUsername() != null && stringHasContent(list.getUsername())) {
                ownerUsername.setText("@" + list.getUsername());
                ownerUsername.setVisibility(View.VISIBLE);
                separator.setVisibility(View.VISIBLE);
            } else {
                ownerUsername.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void changeListItemNumber(int numberItems, View view) {
        TextView itemNumberField = (TextView) view.findViewById(R.id.itemNumber);

        if(itemNumberField != null) {
            itemNumberField.setText(numOfItemsForDisplay(numberItems));
        }
    }

    @Override
    public View createListView(int listImageResourceID, String listName, int numberItems, String ownerUsername) {
        final ItemListWithItemIds list = new ItemListWithItemIds();
        list.setTitle(listName);
        list.setUsername(ownerUsername);
        // Only OwnListsAdapter's Love/Hate/Want/Need rows come here: the signed-in user's own lists.
        list.setUserId(WamoApplication.instance().getCurrentUser().getId());

        return createListView(listImageResourceID, null, listName, numberItems, list, generateListItem(), false, null);
    }

    @Override
    public View createEndOfStreamView() {
        // Inflated without a parent, like the other rows.
        return LayoutInflater.from(context).inflate(R.layout.container_end_of_stream, null);
    }

    @Override
    public View createItemView(Item item) {
        // Always inflates a fresh item row before binding.
        return populateItemView(item, generateListItem(R.layout.row_item));
    }

    @Override
    public View createRecommendedItemView(RecommendedItem item, final Callable<Void> deletedAction) {
        return populateRecommendedItemView(item, generateListItem(R.layout.row_recommended_item), deletedAction);
    }

    @Override
    public View populateRecommendedItemView(final RecommendedItem recommendedItem, View itemView, final Callable<Void> buttonCallback) {
        showListImage(0, recommendedItem.getImageUrl(), itemView);

        TextView itemNameField = (TextView) itemView.findViewById(R.id.itemName);
        if(itemNameField != null) {
            itemNameField.setText(recommendedItem.getTitle());
        }

        TextView userName = (TextView) itemView.findViewById(R.id.userName);
        if(userName != null) {
            userName.setText("From: @" + recommendedItem.getSender());
        }

        View removeButton = itemView.findViewById(R.id.removeButton);
        if(removeButton != null) {
            // The remove button asks for confirmation and then deletes the recommendation through
            // itemService.
            removeButton.setOnClickListener(new DeleteRecommendationListener(recommendedItem, buttonCallback));
        }

        // The whole row then opens ViewItemActivity with the recommendation as the item extra.
        assignListItemBackgroundAction(recommendedItem, itemView);
        return itemView;
    }

    @Override
    public View populateItemView(final Item item, View itemView) {
        if(itemView == null || itemView.getId() != R.id.container_item_id) {
            itemView = generateListItem(R.layout.row_item);
        }
        showListImage(0, item.getImageUrl(), itemView);

        TextView itemNameField = (TextView) itemView.findViewById(R.id.itemName);
        if(itemNameField != null) {
            itemNameField.setText(item.getTitle());
        }

        TextView priceField = (TextView) itemView.findViewById(R.id.price);
        if(priceField != null) {
            if (item.getPrice() != null) {
                priceField.setText("£" + item.getPrice());
            } else {
                priceField.setVisibility(View.INVISIBLE);
            }
        }

        assignListItemBackgroundAction(item, itemView);
        return itemView;
    }

    private void assignListItemBackgroundAction(final Item item, View itemView) {
        ImageButton viewItemButton = (ImageButton) itemView.findViewById(R.id.itemBackground);
        // Rows without an itemBackground button get no tap action.
        if(viewItemButton != null) {
            viewItemButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(ViewHelper.context, ViewItemActivity.class);
                    intent.putExtra("item", item);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ViewHelper.context.startActivity(intent);
                }
            });
        }
    }

    @Override
    public IViewHelper hookUpEmotionButtons(View buttonContainer, final Item item) {
        return hookUpEmotionButtons(buttonContainer, item, null);
    }

    @Override
    public IViewHelper hookUpEmotionButtons(IItemService itemService, View buttonContainer, final Item item) {
        this.itemService = itemService;
        return hookUpEmotionButtons(buttonContainer, item, null);
    }

    @Override
    public View createChallengeView(final Challenge item) {
        // Always inflates a fresh challenge row before binding.
        return populateChallengeView(item, LayoutInflater.from(context).inflate(R.layout.row_challenge, null));
    }

    @Override
    public View populateChallengeView(final Challenge item, View view) {
        if(view == null || view.getId() != R.id.container_challenges_id) {
            view = LayoutInflater.from(context).inflate(R.layout.row_challenge, null);
        }

        LinearLayout clickCatcher = (LinearLayout) view.findViewById(R.id.clickCatcher);
        clickCatcher.setClickable(true);
        clickCatcher.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                context.startActivity(new Intent(context, ViewChallengeActivity.class)
                        .putExtra("challenge", item)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });

        SimpleDraweeView image = (SimpleDraweeView) view.findViewById(R.id.listImage);
        if (image != null) {
            image.setImageURI(Uri.parse(item.getImageUrl()));
        }

        TextView challengeName = (TextView) view.findViewById(R.id.challengeName);
        if (challengeName != null) {
            challengeName.setText(item.getTitle());
        }

        TextView challengeInvite = (TextView) view.findViewById(R.id.challenge_invite);
        if (challengeInvite != null) {
            // Items with the brand property get the active invite text, and all others get the
            // preview text.
            int text = item.hasBrandProperty() ? R.string.challenge_invite_active : R.string.challenge_invite_preview;
            challengeInvite.setText(context.getString(text));
        }
        return view;
    }

    @Override
    public View createMyRewardView(final MyReward item) {
        return populateMyRewardView(item, LayoutInflater.from(context).inflate(R.layout.row_my_reward, null), null);
    }

    @Override
    public View populateMyRewardView(final MyReward item, View view, final Callable<Void> buttonCallback) {
        if(view == null || view.getId() != R.id.container_list_reward) {
            view = LayoutInflater.from(context).inflate(R.layout.row_my_reward, null);
        }

        RelativeLayout clickCatcher = (RelativeLayout) view.findViewById(R.id.container_list_reward);
        clickCatcher.setClickable(true);
        clickCatcher.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                context.startActivity(new Intent(context, ViewMyRewardActivity.class)
                        .putExtra("my_reward", item)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });

        SimpleDraweeView image = (SimpleDraweeView) view.findViewById(R.id.listImage);
        if (image != null) {
            image.setImageURI(Uri.parse(item.getImageUrl()));
        }

        TextView rewardName = (TextView) view.findViewById(R.id.reward_name);
        if (rewardName != null) {
            rewardName.setText(item.getTitle());
        }

        TextView challengeDescription = (TextView) view.findViewById(R.id.challenge_description);
        if (challengeDescription != null) {
            challengeDescription.setText(item.getDescription());
        }

        ImageButton removeButton = (ImageButton) view.findViewById(R.id.addButton);
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                final ImageButton button = (ImageButton) v;
                // Built from the tapped view's context rather than the stored one; a dialog needs
                // an Activity context to attach its window.
                AlertDialog.Builder confirmDeleteDialogBuilder = new AlertDialog.Builder(v.getContext());
                confirmDeleteDialogBuilder.setCancelable(true).setMessage("Remove this Reward?");
                confirmDeleteDialogBuilder.setNegativeButton(android.R.string.no, null);
                confirmDeleteDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        removeMyReward(item, buttonCallback, button);
                    }
                });
                confirmDeleteDialogBuilder.show();
            }

            // Deletes the reward on the executor and then runs the callback there. A failing
            // callback is handled apart from a failing delete, so the callback runs only after a
            // successful delete.
            private void removeMyReward(final MyReward item, final Callable<Void> buttonCallback, final ImageButton button) {
                WamoApplication.getSingleThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listService.deleteMyReward(WamoApplication.instance().getCurrentUser(), item);
                            if(buttonCallback != null) {
                                try {
                                    buttonCallback.call();
                                } catch (Exception e) {
                                    handleException(e);
                                }
                            }
                        } catch (ServiceException e) {
                            button.setSelected(button.isSelected());
                            handleException(e);
                        }
                    }
                });
            }
        });
        return view;
    }

    @Override
    public boolean stringHasContent(String contents) {
        return (contents != null && contents.trim().length() > 0);
    }

    public void setViewSelected(final View view, final boolean selected) {
        // Posted to the UI handler, so it can be called from worker threads; the change appears on
        // a later main-thread pass.
        WamoApplication.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                view.setSelected(selected);
            }
        });
    }

    @Override
    public View createUserView(final User user, final ObjectCallback<Object, Boolean> onTickCallback, final ObjectCallback<Object, Boolean> onUnTickCallback, final Callable<Void> buttonCallback) {
        // Inflates a fresh person row; the initial follow state comes from the user.
        View userView = generateListItem(R.layout.row_person);
        return populateUserView(R.layout.row_person, user, user.isCurrentUserFollowing(), onTickCallback, onUnTickCallback, buttonCallback, userView);
    }

    public View populateUserView(int layoutId, final User user, final boolean alreadyFollowing, final ObjectCallback<Object, Boolean> onTickCallback, final ObjectCallback<Object, Boolean> onUnTickCallback, final Callable<Void> buttonCallback, View userView) {
        // The follow button shows only when getCanUnfollow() is true and the user is not the
        // current user; the ids are compared with equals. The list count comes from the user's
        // public lists count.
        return populateUserView(layoutId, user, user.getFullName(), user.getUserName(), numOfListsForDisplay(user), alreadyFollowing, (user.getCanUnfollow() && !WamoApplication.instance().getCurrentUser().getId().equals(user.getId())), user.getProfilePhotoUrl(), onTickCallback, onUnTickCallback, buttonCallback, userView, user.isVerified());
    }

    private View populateUserView(int layoutId, final Object tag, String fullName, String userName, String numOfListsAsString, boolean currentlyFollowing, boolean showFollowButton, String profilePhotoUrl, final ObjectCallback<Object, Boolean> onTickCallback, final ObjectCallback<Object, Boolean> onUnTickCallback, final Callable<Void> buttonCallback, View userView, boolean verified) {
        // The passed view is reused only when its id equals layoutId.
        if (userView == null || userView.getId() != layoutId) {
            userView = generateListItem(layoutId);
        }

        final ImageButton background = (ImageButton) userView.findViewById(R.id.personBackground);
        // The tag is the User or FacebookFriend, and the background opens PersonActivity only when
        // it is a User, so a background tap on a Facebook row does nothing.
        background.setTag(tag);

        SimpleDraweeView profilePhoto = (SimpleDraweeView) userView.findViewById(R.id.photo);
        if (profilePhotoUrl != null) {
            // The photo is requested with 10 by 10 resize options, so Fresco decodes it
            // downsampled toward that size. A null URL leaves the view's current controller in
            // place.
            DraweeController controller = getDraweeController(profilePhotoUrl, new ResizeOptions(10, 10));
            profilePhoto.setController(controller);
        }

        TextView nameField = (TextView) userView.findViewById(R.id.personName);
        nameField.setText(fullName);

        TextView userNameField = (TextView) userView.findViewById(R.id.userName);

        if (userName != null && stringHasContent(userName) && userNameField != null) {
            userNameField.setText("@" + userName);
            userNameField.setVisibility(View.VISIBLE);
        } else {
            userNameField.setVisibility(View.GONE);
        }

        TextView numOfListsField = (TextView) userView.findViewById(R.id.listNumber);
        TextView separator = (TextView) userView.findViewById(R.id.separator);

        if (numOfListsField != null && separator != null) {
            // Facebook rows pass a null count string, so their count and separator are hidden.
            if (numOfListsAsString != null && stringHasContent(numOfListsAsString)) {
                numOfListsField.setText(numOfListsAsString);
                numOfListsField.setVisibility(View.VISIBLE);
                separator.setVisibility(View.VISIBLE);
            } else {
                numOfListsField.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);
            }
        }

        ImageButton followButton = (ImageButton) userView.findViewById(R.id.followButton);
        followButton.setTag(tag);
        // The selection is set whether or not the button ends up visible.
        followButton.setSelected(currentlyFollowing);

        if (!showFollowButton) {
            followButton.setVisibility(View.GONE);
        }

        ImageView verifiedUser = (ImageView) userView.findViewById(R.id.verifiedUserImageOverlay);
        if (verifiedUser != null) {
            if (verified) {
                verifiedUser.setVisibility(View.VISIBLE);
            }
        }

        background.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (view.getTag() instanceof User) {
                    context.startActivity(new Intent(context, PersonActivity.class)
                            .putExtra("user", (User) view.getTag())
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        });

        // A selected button takes the untick callback's result as its new state, and an unselected
        // one takes the tick callback's result. Without a callback it simply flips. Both callbacks
        // run synchronously on the UI thread. If one throws, the button returns to its previous
        // state and the error is toasted. Example: the button is selected and the untick callback
        // returns false, so it becomes deselected. buttonCallback runs afterwards either way.
        followButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton button = (ImageButton) v;
                Object user = button.getTag();
                if (button.isSelected()) {
                    try {
                        button.setSelected(onUnTickCallback == null ? false : onUnTickCallback.call(user));
                    } catch (Exception e) {
                        button.setSelected(true);
                        handleException(e);
                    }
                } else {
                    try {
                        button.setSelected(onTickCallback == null ? true : onTickCallback.call(user));
                    } catch (Exception e) {
                        button.setSelected(false);
                        handleException(e);
                    }
                }

                if (buttonCallback != null) {
                    try {
                        buttonCallback.call();
                    } catch (Exception e) {
                        Log.e(ViewHelper.this.getClass().getCanonicalName(), "Exception", e);
                        handleException(e);
                    }
                }
            }
        });

        return userView;

    }

    @Override
    public String numOfItemsForDisplay(int numberItems) {
        // Uses the same rule as numForDisplay, with the item strings.
        return numForDisplay(numberItems, R.string.single_item, R.string.x_items);
    }

    private String numOfListsForDisplay(final User user) {
        return numOfListsForDisplay(user.getPublicListsCount());
    }

    private String numOfListsForDisplay(int numberLists) {
        return numForDisplay(numberLists, R.string.single_list, R.string.x_lists);
    }

    /**
     * Exactly 1 uses the singular string. Any other value, including 0 and negatives, fills the
     * plural format string; for example, 3 fills it with 3.
     */
    private String numForDisplay(int number, int singular, int plural) {
        return number == 1 ?
                context.getResources().getString(singular) :
                String.format(context.getResources().getString(plural), number);
    }

    @Override
    public void clearTextViews(TextView... textViews) {
        // Null entries are skipped; the rest are set to empty text.
        for (TextView textView : textViews) {
            if (textView != null) {
                textView.setText("");
            }
        }
    }

    /**
     * Facebook rows have no username or list count, so both fields are hidden. The follow button
     * is always shown and starts selected only when alreadySelected is true. The photo URL comes
     * from a format string filled with the friend's id.
     */
    @Override
    public View populateFacebookUserView(FacebookFriend facebookFriend, boolean alreadySelected, ObjectCallback<Object, Boolean> selectedCallback, ObjectCallback<Object, Boolean> unselectedCallback, Callable<Void> buttonCallback, View userView) {
        return populateUserView(R.layout.row_person_facebook, facebookFriend, facebookFriend.name, null, null, alreadySelected, true, String.format(facebookProfilePhotoUrl, facebookFriend.id), selectedCallback, unselectedCallback, buttonCallback, userView, false);
    }

    @Override
    public View createFacebookUserView(FacebookFriend facebookFriend, ObjectCallback<Object, Boolean> selectedCallback, ObjectCallback<Object, Boolean> unselectedCallback) {
        View userView = generateListItem(R.layout.row_person_facebook);
        return populateFacebookUserView(facebookFriend, false, selectedCallback, unselectedCallback, null, userView);
    }

    @Override
    public View createRecommendedListView(RecommendedItemList itemList, Callable<Void> buttonCallback) {
        // Inflates a fresh recommended-list row before binding.
        View listView = generateListItem(R.layout.row_recommended_list);
        return populateRecommendedListView(itemList, listView, buttonCallback);
    }

    @Override
    public View populateRecommendedListView(final RecommendedItemList itemList, View listView, Callable<Void> buttonCallback) {
        showListImage(0, itemList.getImageUrl(), listView);
        showListName(itemList.getTitle(), listView);
        showRecommendee(itemList, listView);

        View removeButton = listView.findViewById(R.id.removeButton);
        if(removeButton != null) {
            removeButton.setOnClickListener(new DeleteRecommendationListener(itemList, buttonCallback));
        }

        ImageButton viewItemButton = (ImageButton) listView.findViewById(R.id.listBackground);
        if(viewItemButton != null) {
            viewItemButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    context.startActivity(new Intent(context, ListItemsActivity.class)
                            .putExtra("list", itemList)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            });
        }
        return listView;
    }

    @Override
    public View createAssignItemToListsView(ItemList itemList) {
        // An empty id array means no toggle is preselected.
        View listView = generateListItem(R.layout.row_list);
        return populateAssignItemToListsView(itemList, listView, new int[] {});
    }

    @Override
    public View populateAssignItemToListsView(ItemList itemList, View listView, int[] listIds) {
        showListImage(0, itemList.getImageUrl(), listView);
        showListName(itemList.getTitle(), listView);
        showRecommendee(itemList, listView);
        TextView itemNumberField = (TextView) listView.findViewById(R.id.itemNumber);
        if(itemNumberField != null) {
            int count = itemList.getItemsCount();
            // getQuantityString picks the plural form for count by the locale's rules and also
            // passes count as the format argument.
            itemNumberField.setText(context.getResources().getQuantityString(R.plurals.num_of_items, count, count));
        }
        hookUpListsButtonForSelecting(listView, itemList, null);

        for(int id : listIds) {
            // Linear scan: the first match selects the toggle, and any later match changes
            // nothing.
            if(itemList.getId() == id) {
                listView.findViewById(R.id.followButton).setSelected(true);
            }
        }

        return listView;
    }

    private void showRecommendee(ItemList itemList, View listView) {
        // Prefixes the list's username with "From: @" whenever the layout has a userName view.
        TextView userName = (TextView) listView.findViewById(R.id.userName);
        if(userName != null) {
            userName.setText("From: @" + itemList.getUsername());
        }
    }

    @Override
    public View createDismissableItemView(ItemList itemList, Callable<Void> buttonCallback) {
        // Reuses the recommended-item layout for a followed list.
        return populateDismissableItemView(itemList, generateListItem(R.layout.row_recommended_item), buttonCallback);
    }

    @Override
    public View populateDismissableItemView(final ItemList itemList, View listView, final Callable<Void> buttonCallback) {
        SimpleDraweeView itemImage = (SimpleDraweeView) listView.findViewById(R.id.listImage);
        String imageUrl = itemList.getImageUrl();
        if(imageUrl != null) {
            itemImage.setImageURI(Uri.parse(imageUrl));
        } else {
            itemImage.setImageURI(null);
        }

        TextView itemNameField = (TextView) listView.findViewById(R.id.itemName);
        if(itemNameField != null) {
            itemNameField.setText(itemList.getTitle());
        }

        TextView userNameField = (TextView) listView.findViewById(R.id.userName);
        if(userNameField != null) {
            userNameField.setText("@" + itemList.getUsername());
        }

        View removeButton = listView.findViewById(R.id.removeButton);
        if(removeButton != null) {
            removeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    AlertDialog.Builder confirmDeleteDialogBuilder = new AlertDialog.Builder(v.getContext());
                    // The confirmation text depends on whether the list is a group list.
                    confirmDeleteDialogBuilder.setCancelable(true).setMessage(itemList.isGroup() ? "Leave Group List?" : "Unfollow List?");
                    confirmDeleteDialogBuilder.setNegativeButton(android.R.string.no, null);
                    confirmDeleteDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            try {
                                if(itemList != null) {
                                    // A group list is left through its id, while other lists are
                                    // unfollowed by passing the whole list. The call runs inside
                                    // the dialog's click handler.
                                    if(itemList.isGroup()) {
                                        listService.optOutOfGroupList(WamoApplication.instance().getCurrentUser(), itemList.getId());
                                    } else {
                                        listService.unfollowList(WamoApplication.instance().getCurrentUser(), itemList);
                                    }
                                }
                            } catch (ServiceException e) {
                                Log.e(ViewHelper.this.getClass().getCanonicalName(), "ServiceException", e);
                                handleException(e);
                            } finally {
                                // The callback runs whether the service call succeeded or failed.
                                try {
                                    buttonCallback.call();
                                } catch (Exception e) {
                                    Log.e(ViewHelper.this.getClass().getCanonicalName(), "Exception", e);
                                    handleException(e);
                                }
                            }
                        }
                    });
                    confirmDeleteDialogBuilder.show();
                }
            });
        }

        View listBackground = listView.findViewById(R.id.itemBackground);
        if(listBackground != null) {
            listBackground.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(context, ListItemsActivity.class);
                    intent.putExtra("list", itemList);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
        }
        return listView;
    }

    /**
     * Changes the count stored on the item first, then redisplays from the item, so the shown
     * number always mirrors the item.
     */
    private void decrementEmotionCounter(Item item, EmotionButtonContainer emotionButtonContainer) {
        item.decrementEmotionCount(emotionButtonContainer.rating);
        emotionButtonContainer.setEmotionCount(item.getEmotionCount(emotionButtonContainer.rating));
    }

    private void incrementEmotionCounter(Item item, EmotionButtonContainer emotionButtonContainer) {
        item.incrementEmotionCount(emotionButtonContainer.rating);
        emotionButtonContainer.setEmotionCount(item.getEmotionCount(emotionButtonContainer.rating));
    }

    /**
     * Wraps one rating's views inside its LinearLayout. The constructor picks the button
     * background and label by rating: LOVE, HATE and WANT have their own, and any other rating
     * gets the need ones. It is an inner class so it can reach the shared context and
     * emotionTheme.
     */
    private class EmotionButtonContainer {
        public final Rating rating;
        private final Button emotionButton;
        private final TextView emotionCounter;
        private final ImageView emotionCounterImage;
        private final View emotionCounterBackground;
        private final Button emotionCounterButton;

        public EmotionButtonContainer(Rating rating, LinearLayout emotionButtonContainer) {
            this.rating = rating;
            this.emotionButton = (Button) emotionButtonContainer.findViewById(R.id.emotionButton);
            this.emotionCounter = (TextView) emotionButtonContainer.findViewById(R.id.emotionButtonCounter);
            this.emotionCounterImage = (ImageView) emotionButtonContainer.findViewById(R.id.emotion_count_image);
            this.emotionCounterBackground = emotionButtonContainer.findViewById(R.id.emotion_count_background);
            this.emotionCounterButton = (Button) emotionButtonContainer.findViewById(R.id.emotionCounterButton);

            int drawableID;
            int textId;

            switch(rating) {
                case LOVE:
                    drawableID = R.drawable.selector_love;
                    textId = R.string.love_button_text;
                    break;
                case HATE:
                    drawableID = R.drawable.selector_hate;
                    textId = R.string.hate_button_text;
                    break;
                case WANT:
                    drawableID = R.drawable.selector_want;
                    textId = R.string.want_button_text;
                    break;
                default:
                    drawableID = R.drawable.selector_need;
                    textId = R.string.need_button_text;
                    break;
            }

            // Each view looked up above must exist in the container layout, since none is
            // null-checked before use.
            this.emotionButton.setBackgroundDrawable(context.getResources().getDrawable(drawableID));
            this.emotionButton.setText(context.getResources().getString(textId));
        }

        public void setButtonSelectedByItem(Item item) {
            // A null item rating leaves the button unselected, and the counter theme follows the
            // button's new state.
            this.emotionButton.setSelected(item.getRating() != null && item.getRating().equals(rating));
            setEmotionCounterSelected(emotionButton.isSelected());
        }

        public void setButtonSelected(Boolean selected) {
            this.emotionButton.setSelected(selected);
            setEmotionCounterSelected(selected);
        }

        public void setEmotionOnClickListener(OnClickListener listener) {
            this.emotionButton.setOnClickListener(listener);
        }

        public void setEmotionCountOnClickListener(OnClickListener listener) {
            this.emotionCounterButton.setOnClickListener(listener);
        }

        private int getColor(int colorId) {
            return context.getResources().getColor(colorId);
        }

        private void setEmotionCounterSelected(Boolean selected) {
            // A null Boolean finds no theme and fails with NullPointerException on the next line;
            // only true and false have entries.
            HashMap<String, Integer> theme = emotionTheme.get(selected);
            this.emotionCounterBackground.setBackgroundColor(getColor(theme.get(BGCOLOR_KEY)));
            this.emotionCounterImage.setImageResource(theme.get(IMAGE_RESOURCE_KEY));
            this.emotionCounter.setTextColor(getColor(theme.get(TEXTCOLOR_KEY)));
        }

        public void setEmotionCount(long count) {
            // Uses the default locale's number format with grouping; for example, 12345 shows as
            // 12,345 in an English locale.
            this.emotionCounter.setText(DecimalFormat.getInstance().format(count));
        }

        public boolean isMyEmotionButton(Button thisButton) {
            // Matched with equals against this container's own emotion button.
            return thisButton.equals(emotionButton);
        }

        public boolean isEmotionButtonSelected() {
            return emotionButton.isSelected();
        }
    }

    /**
     * A null URL builds a controller with no image request. Otherwise the request carries the
     * given resize options.
     */
    public static DraweeController getDraweeController(String imageUrl, ResizeOptions resizeOptions) {
        DraweeController draweeController;

        if (imageUrl == null) {
            draweeController = Fresco.newDraweeControllerBuilder().build();
        } else {

            Uri uri = Uri.parse(imageUrl);

            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .setResizeOptions(resizeOptions)
                    .build();

            draweeController = Fresco.newDraweeControllerBuilder().setImageRequest(request).build();
        }

        return draweeController;
    }

    /**
     * Holds either a recommended item or a recommended list, depending on which constructor ran;
     * the other field stays null. A tap asks for confirmation, deletes whichever one is set
     * through itemService, and then runs the callback.
     */
    private class DeleteRecommendationListener implements OnClickListener {
        private RecommendedItem recommendedItem;
        private RecommendedItemList recommendedItemList;
        private final Callable<Void> buttonCallback;

        public DeleteRecommendationListener(RecommendedItem recommendedItem, Callable<Void> buttonCallback) {
            this.recommendedItem = recommendedItem;
            this.buttonCallback = buttonCallback;
        }

        public DeleteRecommendationListener(RecommendedItemList recommendedItemList, Callable<Void> buttonCallback) {
            this.recommendedItemList = recommendedItemList;
            this.buttonCallback = buttonCallback;
        }

        public void onClick(final View v) {
            AlertDialog.Builder confirmDeleteDialogBuilder = new AlertDialog.Builder(v.getContext());
            confirmDeleteDialogBuilder.setCancelable(true).setMessage("Dismiss this Recommendation?");
            confirmDeleteDialogBuilder.setNegativeButton(android.R.string.no, null);
            confirmDeleteDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    try {
                        // IllegalStateException is not a ServiceException, so it escapes the catch
                        // below, though the finally block still runs the callback first.
                        if(recommendedItem != null && recommendedItemList != null) {
                            throw new IllegalStateException("RecommendedConnectionType item and recommended list can't both be present!");
                        }
                        if(recommendedItem != null) {
                            itemService.deleteRecommendItem(WamoApplication.instance().getCurrentUser(), recommendedItem);
                        }
                        if(recommendedItemList != null) {
                            itemService.deleteRecommendList(WamoApplication.instance().getCurrentUser(), recommendedItemList);
                        }
                    } catch (ServiceException e) {
                        Log.e(ViewHelper.this.getClass().getCanonicalName(), "ServiceException", e);
                        handleException(e);
                    } finally {
                        try {
                            buttonCallback.call();
                        } catch (Exception e) {
                            Log.e(ViewHelper.this.getClass().getCanonicalName(), "Exception", e);
                            handleException(e);
                        }
                    }
                }
            });
            confirmDeleteDialogBuilder.show();
        }
    }
}
