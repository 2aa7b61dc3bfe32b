/*
 * Shows users as list rows, each with a photo, name, handle, public-list count, a verified badge
 * and a follow toggle. getView builds each row once, using the view from getLastView when there is
 * one. A tap on the toggle calls sendFollowUnfollowMessage, which runs the follow or unfollow
 * service call off the UI thread and then updates the user, the button and a toast. A tap on the
 * row background opens PersonActivity for that user.
 */
package com.calvoria.android.wamo.activities.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.PersonActivity;
import com.calvoria.android.wamo.activities.loaders.LoaderCreator;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import roboguice.inject.ContextSingleton;

@ContextSingleton
@SuppressLint("UseSparseArrays")
public class EmotionUserListAdapter extends PagedAdapter {
    private final IUserService userService;

    public EmotionUserListAdapter(Context context, LoaderCreator loaderCreator, IUserService userService) {
        super(context, loaderCreator, null);
        this.userService = userService;
    }


    /**
     * The passed-in convertView is replaced at once by getLastView(position), so a row is inflated
     * and bound only when that returns null; a non-null cached view is returned as it is.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d("PERFORMANCE", "getView");

        convertView = getLastView(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_list_right_button, parent, false);


            // Captured as final because the click listeners below keep using this user after
            // getView returns.
            final User user = (User) getItem(position);
            SimpleDraweeView image = (SimpleDraweeView) convertView.findViewById(R.id.listImage);
            if (user.getProfilePhotoUrl() != null) {
                image.setImageURI(Uri.parse(user.getProfilePhotoUrl()));
            }

            TextView name = (TextView) convertView.findViewById(R.id.listName);
            name.setText(user.getFirstName() + " " + user.getLastName());
            // getQuantityString picks the plural form from the count and also formats the count
            // in, so 1 and 3 can read differently in the same language.
            String suffix = context.getResources().getQuantityString(R.plurals.num_of_lists, user.getPublicListsCount(), user.getPublicListsCount());
            TextView details = (TextView) convertView.findViewById(R.id.listDetail);
            details.setText("@" + user.getUserName() + " | " + suffix);

            ImageView verifiedOverlay = (ImageView) convertView.findViewById(R.id.verifiedImageOverlay);
            if (user.isVerified()) {
                verifiedOverlay.setVisibility(View.VISIBLE);
            } else {
                verifiedOverlay.setVisibility(View.GONE);
            }

            final ImageButton rightButton = (ImageButton) convertView.findViewById(R.id.rightButton);
            // Compares the unboxed int values of the two ids, so two distinct Integer objects with
            // the same value still match. On the signed-in user's own row the button is INVISIBLE,
            // not GONE, so it keeps its layout space.
            if (WamoApplication.instance().getCurrentUser().getId().intValue() == user.getId().intValue()) {
                rightButton.setVisibility(View.INVISIBLE);
            } else {
                rightButton.setImageResource(R.drawable.selector_add);
                // The selected state mirrors "already following"; sendFollowUnfollowMessage reads
                // it back through view.isSelected() to pick unfollow or follow.
                rightButton.setSelected(user.isCurrentUserFollowing());

                rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        sendFollowUnfollowMessage(rightButton, user, view.isSelected());
                    }
                });
            }

            View.OnClickListener showList = new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(view.getContext(), PersonActivity.class);
                    intent.putExtra("user", user);
                    context.startActivity(intent);
                }
            };
            ImageView background = (ImageView) convertView.findViewById(R.id.listBackground);
            background.setOnClickListener(showList);

            Log.d("PERFORMANCE", "getView-");
        }
        return convertView;
    }

    /**
     * The button is disabled before the task starts and re-enabled in onPostExecute whether or not
     * the call failed, so repeated taps cannot start overlapping requests for the same row.
     * Example: selected is true, so unfollow runs; on success the user's flag and the button both
     * become false.
     */
    private void sendFollowUnfollowMessage(final ImageButton button, final User user, final boolean selected) {
        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            // Written on the background thread and read in onPostExecute on the UI thread after
            // doInBackground has finished.
            private Exception exception;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    if (selected) {
                        userService.unfollow(WamoApplication.instance().getCurrentUser(), user.getId());
                    } else {
                        userService.follow(WamoApplication.instance().getCurrentUser(), user.getId());
                    }
                } catch (ServiceException e) {
                    exception = e;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void none) {
                // On failure neither the user's flag nor the button's state changes, so the row
                // still shows the state from before the tap.
                if (exception != null) {

                    Toast.makeText(context, "There was a problem following user (@" + user.getUserName() + ")", Toast.LENGTH_SHORT).show();
                } else {

                    if (selected) {
                        Toast.makeText(context, "You have unfollowed user @" + user.getUserName(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "You are now following user @" + user.getUserName(), Toast.LENGTH_SHORT).show();
                    }

                    user.setCurrentUserFollowing(!selected);
                    button.setSelected(!selected);

                }
                button.setEnabled(true);
            }
        };

        button.setEnabled(false);
        task.execute();
    }

}
