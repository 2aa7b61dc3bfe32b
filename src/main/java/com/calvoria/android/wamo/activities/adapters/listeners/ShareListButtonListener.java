/*
 * Click handler for a list's share button: a public list opens RecommendActivity with the list
 * passed as the "recommend" extra, while a private list only gets an alert saying that it cannot
 * be recommended.
 */
package com.calvoria.android.wamo.activities.adapters.listeners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.RecommendActivity;
import com.calvoria.android.wamo.entities.ItemList;

public class ShareListButtonListener implements View.OnClickListener {
    private final ItemList list;
    private Activity activity;

    public ShareListButtonListener(final ItemList list, final Activity activity) {
        this.list = list;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (!list.isPrivate()) {
            activity.startActivity(new Intent(activity, RecommendActivity.class).putExtra("recommend", list));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Back and outside taps do not close the alert; the OK button has no listener, so
            // tapping it only dismisses the dialog.
            builder.setMessage(R.string.private_list_cannot_be_recommended)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, null);
            final AlertDialog alert = builder.create();

            alert.show();
        }
    }
}
