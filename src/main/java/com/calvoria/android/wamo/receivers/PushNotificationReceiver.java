/*
 * Customises Parse push handling by parsing the JSON in the intent's "com.parse.Data" extra into a
 * map. If that map has a "link", a tap prompt is appended to the alert and the rewritten JSON is
 * put back into the intent before the Parse superclass builds the notification. Every received
 * push then sends a local refreshBadges broadcast. Opening a notification launches
 * DeepLinkActivity with the link and alert in place of the superclass's open handling.
 */
package com.calvoria.android.wamo.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvoria.android.wamo.activities.DeepLinkActivity;
import com.parse.ParsePushBroadcastReceiver;

import java.io.IOException;
import java.util.HashMap;

public class PushNotificationReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushReceive(Context context, Intent intent) {

        HashMap<String, Object> payload = getPayloadAsHash(intent);

        if(isDeepLink(payload))
        {
            appendDeepLinkInviteToAlertIn(payload);
            // Must happen before super.onPushReceive, which reads this same extra to build the
            // notification.
            replacePayload(intent, payload);
        }

        super.onPushReceive(context, intent);

        // Sent for every push, with or without a link.
        requestBadgeUpdates(context);
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {

        HashMap<String, Object> payload = getPayloadAsHash(intent);

        if (payload != null) {
            // super.onPushOpen is never called, so Parse's default open behaviour does not run. A
            // payload without a link still reaches DeepLinkActivity, with a null path.
            handleDeepLink(context, payload);
        }
    }

    private void replacePayload(Intent intent, HashMap<String, Object> payload) {
        try {
            String jsonPayload = getObjectMapper().writeValueAsString(payload);
            intent.putExtra("com.parse.Data", jsonPayload);
        } catch (IOException e) {
            // If serialising fails, the intent keeps its original data and the unmodified alert is
            // shown.
            e.printStackTrace();
        }
    }

    private HashMap<String, Object> getPayloadAsHash(Intent intent) {
        String jsonPayload= intent.getStringExtra("com.parse.Data");
        // Null means either no data extra or JSON that failed to parse, and callers treat both the
        // same.
        return  jsonPayload==null? null: convertPayloadAsHash(jsonPayload);
    }

    private void appendDeepLinkInviteToAlertIn(HashMap<String, Object> payload) {
        String alertMessage = (String)payload.get("alert");
        // For example, an alert of "New list" becomes "New list - Tap here to see it".
        alertMessage += " - Tap here to see it";
        payload.put("alert", alertMessage);
    }

    private Boolean isDeepLink(HashMap<String, Object> payload) {
        return payload == null? false:payload.get("link")!= null;
    }

    private void handleDeepLink(Context context, HashMap<String, Object> payload) {

        String link = (String)payload.get("link");
        String alertMessage = (String)payload.get("alert");

        Intent i = new Intent(context, DeepLinkActivity.class)
                .putExtra("deep_linking_path", link)
                .putExtra("alert_message", alertMessage)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(i);
    }

    private HashMap<String, Object> convertPayloadAsHash(String jsonPayload) {
        HashMap<String, Object> payload = null;
        try {
            payload = getObjectMapper().readValue(jsonPayload, getHashMapTypeReference());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return payload;
    }

    private void requestBadgeUpdates(Context context) {
        Intent refreshBadgesIntent = new Intent("com.calvoria.android.wamo.refreshBadges");
        LocalBroadcastManager.getInstance(context).sendBroadcast(refreshBadgesIntent);
    }

    @NonNull
    private TypeReference<HashMap<String, Object>> getHashMapTypeReference() {
        return new TypeReference<HashMap<String, Object>>(){};
    }

    @NonNull
    private ObjectMapper getObjectMapper() {
        // A new mapper is built for each call, so reads and writes share no mapper state.
        return new ObjectMapper(new JsonFactory());
    }
}
