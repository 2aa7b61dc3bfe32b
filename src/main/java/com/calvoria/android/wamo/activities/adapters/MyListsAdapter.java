/*
 * Shows lists in rows with an item count, title and image; a tap on the row opens
 * ListItemsActivity with that list. A follow button is set up for a list the current user does not
 * own, when that user follows its owner. Tapping it flips the button at once and sends the change
 * in an AsyncTask, keeping the button disabled until the task ends; on failure the stored state is
 * restored and a toast is shown. followingListsOwner rewrites the owner-follow flag on every
 * cached list and redraws, and the next bind uses that flag to decide whether the button is set
 * up.
 */
package com.calvoria.android.wamo.activities.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.ListItemsActivity;
import com.calvoria.android.wamo.activities.loaders.LoaderCreator;
import com.calvoria.android.wamo.entities.ItemList;
import com.calvoria.android.wamo.entities.ItemListWithItemIds;
import com.calvoria.android.wamo.enums.RequiredFollowState;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.IListService;

public class MyListsAdapter extends PagedAdapter  {

    /**
     * Used by the background task to send the follow or unfollow request.
     */
    IListService listService;

    public MyListsAdapter(Context context, LoaderCreator loaderCreator, IListService listService) {

        super(context, loaderCreator, null);
        this.listService = listService;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View lastView = getLastView(position);
        if (lastView != null) return lastView;

        // Every row is inflated fresh; convertView is ignored.
        return getListView(position);
    }

    private View getListView(int position) {
        final View view = LayoutInflater.from(context).inflate(R.layout.row_list, null);

        View listBackground = view.findViewById(R.id.listBackground);

        TextView itemNumberField = (TextView)view.findViewById(R.id.itemNumber);

        final ItemListWithItemIds itemList = (ItemListWithItemIds) getItem(position);
        final int[] itemIds = itemList.getItemIds();

        // The count is shown only for a list with at least one item id; for example, 2 ids show
        // the plural string for 2.
        if(itemIds != null && itemIds.length > 0 && itemNumberField != null) {
            int itemCount = itemIds.length;
            itemNumberField.setText(context.getResources().getQuantityString(R.plurals.num_of_items, itemCount, itemCount));
        }

        TextView listNameField = (TextView)view.findViewById(R.id.listName);
        if(listNameField != null) {
            listNameField.setText(itemList.getTitle());
        }

        SimpleDraweeView listImage = (SimpleDraweeView)view.findViewById(R.id.listImage);
        if(listImage != null) {
            String imageUrl = itemList.getImageUrl();
            if(imageUrl != null)
                listImage.setImageURI(Uri.parse(imageUrl));
        }

        // Both conditions must hold: the list is not the current user's own, and the current user
        // follows the list's owner.
        if(!itemList.isOwnedBy(WamoApplication.instance().getCurrentUser()) && itemList.getCurrentUserFollowsOwner()) {
            configureFollowButton(view, itemList);
        }

        listBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ListItemsActivity.class);
                intent.putExtra("list", itemList);

                context.startActivity(intent);
            }
        });

        return view;
    }

    private void configureFollowButton(View view,final ItemListWithItemIds itemList) {
        final View followButton = view.findViewById(R.id.followButton);

        followButton.setVisibility(View.VISIBLE);
        followButton.setSelected(itemList.getCurrentUserFollowsList());

        followButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {

                    // Reads the stored state rather than the button, so the request always asks
                    // for the opposite; for example, stored true sends an unfollow and shows the
                    // button unselected.
                    Boolean isFollowing = itemList.getCurrentUserFollowsList();
                    followList(!isFollowing);

                    // Stays disabled until onPostExecute enables it again, so a second tap cannot
                    // start another request while one is running.
                    followButton.setEnabled(false);
                    followButton.setSelected(!isFollowing);

                } catch (ServiceException e) {
                    e.printStackTrace();
                }

            }

            private void followList(final Boolean shouldFollow) throws ServiceException {
                AsyncTask<Integer, Void, Boolean> asyncTask = new AsyncTask<Integer, Void, Boolean> () {

                    private Exception exception;

                    @Override
                    protected Boolean doInBackground(Integer... integers) {
                        Boolean success = true;

                        try {
                            MyListsAdapter.this.listService.modifyFollowState(
                                    RequiredFollowState.follow(shouldFollow),
                                    WamoApplication.instance().getCurrentUser(), itemList);

                            itemList.setCurrentUserFollowsList(shouldFollow);

                        } catch (ServiceException ex) {
                            exception = ex;
                            success = false;
                        }

                        return success;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        // On failure the button goes back to the unchanged stored state and a
                        // toast is shown; in both cases the button is enabled again.
                        if(!success) {
                            Boolean currentUserFollows = itemList.getCurrentUserFollowsList();
                            followButton.setSelected(currentUserFollows);

                            Toast.makeText(context, "There was a problem, please try again", Toast.LENGTH_SHORT).show();
                        }
                        followButton.setEnabled(true);
                    }
                };

                asyncTask.execute();
            }
        });
    }

    /**
     * Walks every cached position through getItem, which assumes that each entry is an ItemList,
     * then redraws so that rows pick up the new flag.
     */
    public void followingListsOwner(Boolean isFollowing) {

        for(int n=0; n < cachedItems.size(); n++) {
            ItemList list = (ItemList)getItem(n);
            list.setCurrentUserFollowsOwner(isFollowing);
        }

        notifyDataSetChanged();
    }
}
