package com.calvoria.android.wamo.activities.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.helpers.interfaces.IConnectivityHelper;
import com.calvoria.android.wamo.views.RateDialog;

/**
 * Asks the user to rate the app, in the manner of Appirater on iOS. Every launch and every return
 * to the foreground counts as a use. Once the app has been used often enough over enough days
 * (res/values/appirater.xml), RateDialog is shown, but only when the caller allows a prompt and
 * there is an internet connection. The user can rate (opens the store page), be reminded later, or
 * decline; rating or declining ends the prompts until the app version changes. The counts and
 * dates live in SharedPreferences.
 */
public class Appirater {

    private static final String PREFERENCES = "appirater";
    private static final String KEY_VERSION = "version";
    private static final String KEY_FIRST_USE_TIME = "first_use_time";
    private static final String KEY_USE_COUNT = "use_count";
    private static final String KEY_RATED = "rated";
    private static final String KEY_DECLINED = "declined";
    private static final String KEY_REMIND_AFTER = "remind_after";
    private static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;

    private final Context context;
    private final IConnectivityHelper connectivityHelper;
    private final SharedPreferences preferences;
    /**
     * Set by appLaunched, so the appEnteredForeground that follows on the same start (onCreate,
     * then onResume) does not count a second use.
     */
    private boolean justLaunched = false;

    public Appirater(Context context, IConnectivityHelper connectivityHelper) {
        this.context = context;
        this.connectivityHelper = connectivityHelper;
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Called when the app starts.
     *
     * @param canPromptForRating whether the rating dialog may be shown now
     */
    public void appLaunched(boolean canPromptForRating) {
        justLaunched = true;
        countUseAndMaybePrompt(canPromptForRating);
    }

    /**
     * Called whenever the app comes back to the foreground.
     *
     * @param canPromptForRating whether the rating dialog may be shown now
     */
    public void appEnteredForeground(boolean canPromptForRating) {
        if (justLaunched) {
            justLaunched = false;
            return;
        }
        countUseAndMaybePrompt(canPromptForRating);
    }

    private void countUseAndMaybePrompt(boolean canPromptForRating) {
        countUse();
        if (canPromptForRating && ratingConditionsMet() && connectivityHelper.isInternetConnectionProvided()) {
            showRateDialog();
        }
    }

    /**
     * A new app version starts the counts afresh, including the rated and declined answers.
     */
    private void countUse() {
        int version = getAppVersion();
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = preferences.edit();
        if (preferences.getInt(KEY_VERSION, -1) != version) {
            editor.clear()
                    .putInt(KEY_VERSION, version)
                    .putLong(KEY_FIRST_USE_TIME, now)
                    .putInt(KEY_USE_COUNT, 1);
        } else {
            editor.putInt(KEY_USE_COUNT, preferences.getInt(KEY_USE_COUNT, 0) + 1);
        }
        editor.apply();
    }

    private boolean ratingConditionsMet() {
        if (preferences.getBoolean(KEY_RATED, false) || preferences.getBoolean(KEY_DECLINED, false)) {
            return false;
        }
        int usesUntilPrompt = context.getResources().getInteger(R.integer.appirater_uses_until_prompt);
        int daysUntilPrompt = context.getResources().getInteger(R.integer.appirater_days_until_prompt);
        long now = System.currentTimeMillis();
        long firstUseTime = preferences.getLong(KEY_FIRST_USE_TIME, now);

        return preferences.getInt(KEY_USE_COUNT, 0) >= usesUntilPrompt
                && now - firstUseTime >= daysUntilPrompt * DAY_IN_MILLIS
                && now >= preferences.getLong(KEY_REMIND_AFTER, 0);
    }

    private void showRateDialog() {
        final RateDialog dialog = new RateDialog(context, getAppName());
        dialog.setTitleFromId(R.string.appirater_title);
        dialog.setMessageTextFromId(R.string.appirater_message);
        dialog.setButtonTextFromId(R.string.appirater_rate_button);
        dialog.remindLaterButton.setText(R.string.appirater_remind_later_button);
        dialog.cancelButton.setText(R.string.appirater_cancel_button);

        dialog.rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.edit().putBoolean(KEY_RATED, true).apply();
                openStorePage();
                dialog.dismiss();
            }
        });
        dialog.remindLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int daysBeforeReminding = context.getResources().getInteger(R.integer.appirater_days_before_reminding);
                long remindAfter = System.currentTimeMillis() + daysBeforeReminding * DAY_IN_MILLIS;
                preferences.edit().putLong(KEY_REMIND_AFTER, remindAfter).apply();
                dialog.dismiss();
            }
        });
        dialog.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.edit().putBoolean(KEY_DECLINED, true).apply();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Opens the store app on this app's page, or the web page of the store when no store app is
     * installed.
     */
    private void openStorePage() {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private CharSequence getAppName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager());
    }

    private int getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
