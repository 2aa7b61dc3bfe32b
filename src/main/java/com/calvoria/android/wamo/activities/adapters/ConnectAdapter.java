/*
 * RecyclerView adapter for recommended users, each row holding an avatar, a follow button and a
 * following indicator. onBindViewHolder fills a row and stores its User in the indicator's tag. A
 * tap on the follow button reaches the ViewHolder, which passes the button and indicator to the
 * handler made in onCreateViewHolder. That handler reads the User back from the tag, calls the
 * untick or the tick callback depending on the follow flag, then flips both views.
 */
package com.calvoria.android.wamo.activities.adapters;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.entities.User;

import java.util.ArrayList;

public class ConnectAdapter extends RecyclerView.Adapter<ConnectAdapter.ViewHolder> {

    /**
     * Held by reference and read by getItemCount, so changes to this list must be reported to the
     * adapter.
     */
    private ArrayList<User> recommendedUsers;
    private ObjectCallback<Object, Boolean> onTickCallback;
    private ObjectCallback<Object, Boolean> onUnTickCallback;

    public ConnectAdapter(ArrayList<User> recommendedUsers, ObjectCallback<Object, Boolean> onTickCallback, ObjectCallback<Object, Boolean> onUnTickCallback) {
        this.recommendedUsers = recommendedUsers;
        this.onTickCallback = onTickCallback;
        this.onUnTickCallback = onUnTickCallback;
    }

    @Override
    public ConnectAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View connectionCell = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_connect, parent, false);

        // One handler is made per holder but reads the user from the tag at click time, so it
        // stays correct after the holder is rebound to another row.
        ViewHolder vh = new ViewHolder(connectionCell, new ViewHolder.ConnectViewHolderClicks() {
            @Override
            public void onSelect(ImageButton followButton, ImageView followingIndicator) {
                User user = (User) followingIndicator.getTag();
                try {

                    // The choice of callback depends on the User's follow flag, not on the
                    // button's selected state.
                    if (user.isCurrentUserFollowing()) {
                        onUnTickCallback.call(user);
                    } else {
                        onTickCallback.call(user);
                    }

                    // The views flip only after the callback returns; if the callback throws, the
                    // catch skips this and the row stays as it was.
                    followButton.setSelected(!followButton.isSelected());
                    followingIndicator.setSelected(followButton.isSelected());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        String avatarPath = recommendedUsers.get(position).getProfilePhotoUrl();
        // Null or empty avatar paths are skipped instead of parsed.
        if (avatarPath != null && avatarPath.length() > 0) {
            holder.imageView.setImageURI(Uri.parse(avatarPath));
        }

        User connection = recommendedUsers.get(position);

        holder.followButton.setSelected(connection.isCurrentUserFollowing());
        holder.followingIndicator.setSelected(connection.isCurrentUserFollowing());
        // The tag is how the click handler finds which user this row shows.
        holder.followingIndicator.setTag(recommendedUsers.get(position));

    }

    @Override
    public int getItemCount() {
        return recommendedUsers.size();
    }

    // Provide a reference to the views for each data item


    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public SimpleDraweeView imageView;
        public ImageView followingIndicator;
        public ImageButton followButton;
        public ConnectViewHolderClicks mListener;

        public ViewHolder(View v, ConnectViewHolderClicks listener) {
            super(v);
            followingIndicator = (ImageView) v.findViewById(R.id.following_indicator);
            imageView = (SimpleDraweeView) v.findViewById(R.id.brandImage);
            followButton = (ImageButton) v.findViewById(R.id.followButton);
            // Only the follow button is wired; taps elsewhere in the cell are not handled here.
            followButton.setOnClickListener(this);
            mListener = listener;
        }

        @Override
        public void onClick(View v) {
            // The instanceof check keeps clicks from any other view out of onSelect.
            if (v instanceof ImageButton) {
                mListener.onSelect((ImageButton) v, followingIndicator);
            }
        }

        public interface ConnectViewHolderClicks {
            public void onSelect(ImageButton selectButton, ImageView followingIndicator);
        }
    }
}
