/*
 * Binds each item of a paged stream to a recycled row that shows the item's image, title, owner,
 * latest comment, emotion buttons and a comment box. getView reuses the HomeStreamViewHolder
 * stored in a row's tag, or inflates the row and fills a new holder once through
 * saveViewReferences. A tap on the product image or on the latest-comment block opens
 * ViewItemActivity; the comment block also asks that screen to scroll to the last comment. A tap
 * on the owner's photo looks up that user and opens PersonActivity. A typed comment goes through
 * NewCommentHelper, which calls back onCommentAdded to clear the box and redraw the list.
 */
package com.calvoria.android.wamo.activities.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.PersonActivity;
import com.calvoria.android.wamo.activities.ViewItemActivity;
import com.calvoria.android.wamo.activities.helpers.ViewHelper;
import com.calvoria.android.wamo.activities.loaders.LoaderCreator;
import com.calvoria.android.wamo.entities.Comment;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.helpers.NewCommentHelper;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.ICommentService;
import com.calvoria.android.wamo.services.interfaces.IItemService;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import roboguice.RoboGuice;
import roboguice.inject.ContextSingleton;

@SuppressLint("UseSparseArrays")
@ContextSingleton
public class HomeStreamAdapter extends PagedAdapter implements NewCommentHelper.CallbackInterface {


    /**
     * Used only to wire the emotion buttons of each row.
     */
    private final IItemService itemService;

    /**
     * Also assigned from the constructor argument; only the profile-image click uses it, to fetch
     * the full user before opening the person screen.
     */
    @Inject
    private IUserService userService;
    private final ICommentService commentService;
    private final ViewHelper viewHelper;

    public HomeStreamAdapter(Context context, LoaderCreator loaderCreator, IItemService itemService, IUserService userService, ICommentService commentService) {
        // Passes null where ListOfListsAdapter passes its checked list ids, so no preselected ids
        // are handed to the base class.
        super(context, loaderCreator, null);
        this.viewHelper = new ViewHelper(context);
        // Built outside RoboGuice, so its services and message strings are injected here.
        RoboGuice.getInjector(context).injectMembersWithoutViews(viewHelper);
        this.itemService = itemService;
        this.userService = userService;
        this.commentService = commentService;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null view from getLastView for this position is returned unchanged, and no item is
        // bound to it.
        View lastView = getLastView(position);
        if (lastView != null) return lastView;

        HomeStreamViewHolder viewHolder;

        // A row is reused only when it carries a holder tag; any other row is inflated fresh and
        // its child views are looked up once, so later binds skip findViewById.
        if(convertView != null && convertView.getTag() != null) {
            viewHolder = (HomeStreamViewHolder) convertView.getTag();
        }
        else {
            viewHolder =  new HomeStreamViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.container_home_stream_item, parent, false);
            saveViewReferences(convertView, viewHolder);
            convertView.setTag(viewHolder);
        }

        // The cast assumes every model the base class holds here is an Item.
        final Item item = (Item)getItem(position);

        // Sets the image click and a controller sized to the screen, and does nothing if the
        // layout has no product image.
        viewHolder.setProductImage(item, context, displayMetrics);

        // A missing photo URL makes the photo INVISIBLE rather than GONE, so it keeps its space in
        // the row.
        if (viewHolder.profileImage != null) {
            String pictureUrl = item.getOwnerProfileImageUrl();
            if(pictureUrl != null) {
                viewHolder.profileImage.setImageURI(Uri.parse(pictureUrl));
                viewHolder.profileImage.setVisibility(View.VISIBLE);
            }
            else
                viewHolder.profileImage.setVisibility(View.INVISIBLE);
        }

        // Every field is set on each bind because the row may have been recycled from another
        // item.
        viewHolder.productNameField.setText(item.getTitle());

        viewHolder.ownerNameField.setText(item.getOwnerName() != null ? item.getOwnerName() : "");

        viewHolder.streamSeparator.setImageResource(R.drawable.stream_seperator);

        // The listener is rebuilt on each bind so that it captures this row's item rather than the
        // item the row showed before.
        viewHolder.profileImage.setOnClickListener(getOnClickListenerForProfileImage(item, context));

        // item.getComment() must not return null here; a comment with no user counts as no comment
        // and hides the whole block.
        Comment latestComment = item.getComment();

        if(latestComment.user == null) {
            viewHolder.latestCommentContainer.setVisibility(View.GONE);
        }
        else {
            viewHolder.latestCommentContainer.setVisibility(View.VISIBLE);

            // For example, user name "sam" is shown as "@sam", and a comment count of 3 is shown
            // as "(3)".
            viewHolder.commentAuthor.setText("@" + latestComment.user.getUserName());
            viewHolder.latestComment.setText(latestComment.text);
            viewHolder.commentCount.setText("(" + item.getCommentsCount() + ")");

            String pictureUrl = latestComment.user.getProfilePhotoUrl();
            // The image is reset to null when there is no URL, so a recycled row does not keep the
            // previous author's photo.
            if(pictureUrl != null)
                viewHolder.commentAuthorImage.setImageURI(Uri.parse(pictureUrl));
            else
                viewHolder.commentAuthorImage.setImageURI(null);
        }

        // The emotion buttons are re-wired on each bind with this row's item.
        viewHelper.hookUpEmotionButtons(itemService, convertView, item);

        // This uses the holder's listener, which compares the tapped view with
        // latestCommentContainer and adds the scroll flag only for this block.
        viewHolder.latestCommentContainer.setOnClickListener(viewHolder.getOnClickListenerForShowItem(item, context));

        // Clears any half-typed text the recycled row held for its previous item.
        viewHolder.addComment.setText("");
        // A new helper is made on each bind, tied to the current user and this row's item, and it
        // reports back through onCommentAdded.
        viewHolder.addComment.setOnEditorActionListener(new NewCommentHelper(commentService, WamoApplication.instance().getCurrentUser(), item, this));

        return convertView;
    }

    /**
     * Fetches the full User by the item's user id on behalf of the current user. A null result or
     * a ServiceException ends the click quietly and opens no screen.
     */
    private View.OnClickListener getOnClickListenerForProfileImage(final Item item, final Context context) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User user;

                try {
                    user = userService.getUser(WamoApplication.instance().getCurrentUser(), item.getUserId());

                    if(user == null)
                        return;
                } catch (ServiceException e) {
                    return;
                }

                Intent intent = new Intent(context, PersonActivity.class);
                intent.putExtra("user", user);
                context.startActivity(intent);
            }
        };
    }

    /**
     * R.id.photo is used both for the owner's photo and inside the comment block. Searching inside
     * latestCommentContainer picks the comment author's photo; the container must be found first.
     */
    private void saveViewReferences(View convertView, HomeStreamViewHolder viewHolder) {
        viewHolder.productImage = (SimpleDraweeView) convertView.findViewById(R.id.itemImage);
        viewHolder.productNameField = (TextView) convertView.findViewById(R.id.productName);
        viewHolder.ownerNameField = (TextView) convertView.findViewById(R.id.ownerName);
        viewHolder.profileImage = (SimpleDraweeView) convertView.findViewById(R.id.photo);
        viewHolder.streamSeparator = (ImageView) convertView.findViewById(R.id.stream_separator);
        viewHolder.addComment = (EditText) convertView.findViewById(R.id.add_comment);
        viewHolder.latestCommentContainer = (RelativeLayout) convertView.findViewById(R.id.latest_comment);
        viewHolder.latestComment = (TextView) viewHolder.latestCommentContainer.findViewById(R.id.latest_comment_text);
        viewHolder.commentCount =  (TextView) viewHolder.latestCommentContainer.findViewById(R.id.comment_count);
        viewHolder.commentAuthor =  (TextView) viewHolder.latestCommentContainer.findViewById(R.id.username);
        viewHolder.commentAuthorImage =  (SimpleDraweeView) viewHolder.latestCommentContainer.findViewById(R.id.photo);
    }

    /**
     * On success it empties the entry box if it holds text and notifies the list so that rows
     * rebind from their items. On failure the typed text stays for another try.
     */
    @Override
    public void onCommentAdded(Boolean success, Item item, EditText commentEntryView) {
        if (success) {
            if (commentEntryView.length() > 0) {
                commentEntryView.getText().clear();
            }
            HomeStreamAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Caches one row's child views so that getView can rebind a recycled row without searching its
     * view tree again.
     */
    static class HomeStreamViewHolder {

        SimpleDraweeView productImage;
        TextView productNameField;
        TextView ownerNameField;
        SimpleDraweeView profileImage;
        ImageView streamSeparator;
        EditText addComment;
        RelativeLayout latestCommentContainer;
        TextView latestComment;
        TextView commentCount;
        TextView commentAuthor;
        SimpleDraweeView commentAuthorImage;

        /**
         * ResizeOptions takes the full screen size; for example, a 1080x1920 display asks for a
         * decode no larger than 1080 by 1920.
         */
        public void setProductImage(Item item, Context context, DisplayMetrics displayMetrics) {
            if (productImage != null) {
                productImage.setOnClickListener(getOnClickListenerForShowItem(item, context));

                DraweeController controller = ViewHelper.getDraweeController(item.getImageUrl(),
                        new ResizeOptions(displayMetrics.widthPixels, displayMetrics.heightPixels));

                productImage.setController(controller);
            }
        }

        /**
         * Reads latestCommentContainer when the click happens; because each row has its own
         * holder, this is the container of the tapped row. The intent is built from the view's
         * context and started from the adapter's context.
         */
        public View.OnClickListener getOnClickListenerForShowItem(final Item item, final Context context) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), ViewItemActivity.class);
                    intent.putExtra("item", item);
                    if(v == latestCommentContainer)
                        intent.putExtra("scroll_to_last_comment", true);
                    context.startActivity(intent);
                }
            };
        }
    }
}
