/*
 * Shows list rows with an image, title and item count, plus an action button used to choose a
 * list. The selection is kept in the base class's cachedItems entries, not in the views: a click
 * clears every entry's selected flag, toggles the button, marks the clicked position and redraws,
 * which leaves only the clicked list selected or none. When a challenge is given, the first bound
 * list whose challenge id matches it is preselected once. getSelectedIds collects the entity ids
 * of the selected entries.
 */
package com.calvoria.android.wamo.activities.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.ListItemsActivity;
import com.calvoria.android.wamo.activities.adapters.base.CachedAbstractAPIEntity;
import com.calvoria.android.wamo.activities.loaders.LoaderCreator;
import com.calvoria.android.wamo.entities.Challenge;
import com.calvoria.android.wamo.entities.ItemListWithItemIds;
import com.calvoria.android.wamo.fragments.ListOfListsFragment;

import java.util.HashSet;

public class ListOfListsAdapter extends PagedAdapter {

    /**
     * It is true when there is no challenge, so the match check is skipped. Once a match is found
     * it stays true, so later binds do not reselect the challenge list after the user changes the
     * choice.
     */
    private boolean challengePreSelected = false;
    private Challenge challenge = null;

    public ListOfListsAdapter(Context context, LoaderCreator loaderCreator, HashSet<Integer> checkedListIds, final View.OnClickListener actionButtonClickListener, Challenge challenge) {
        super(context,loaderCreator, checkedListIds);
        this.challenge = challenge;

        if(challenge == null)
            challengePreSelected = true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View lastView = getLastView(position);
        if (lastView != null) return lastView;

        // A new row is inflated on every call; convertView is not reused.
        final View view = LayoutInflater.from(context).inflate(R.layout.row_list, parent, false);

        final ItemListWithItemIds itemList = (ItemListWithItemIds) getItem(position);

        SimpleDraweeView listImage = (SimpleDraweeView)view.findViewById(R.id.listImage);
        if (listImage != null) {
            String imageUrl = itemList.getImageUrl();
            if(imageUrl != null)
                listImage.setImageURI(Uri.parse(imageUrl));
        }

        TextView listNameField = (TextView)view.findViewById(R.id.listName);
        String listTitle = itemList.getTitle();
        // The title is set only when it is not empty; otherwise the layout's own text stays.
        if(listNameField != null && listTitle != null && listTitle.length() > 0)
            listNameField.setText(listTitle);

        final int[] itemIds = itemList.getItemIds();
        TextView itemNumberField = (TextView)view.findViewById(R.id.itemNumber);
        // The count is shown only when there is at least one id; for example, 3 ids give the
        // plural string for 3 with 3 filled in.
        if(itemIds != null && itemIds.length > 0 && itemNumberField != null) {
            int itemCount = itemIds.length;
            itemNumberField.setText(context.getResources().getQuantityString(R.plurals.num_of_items, itemCount, itemCount));
        }

        View listBackground = view.findViewById(R.id.listBackground);

        listBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ListItemsActivity.class);
                intent.putExtra("list", itemList);

                context.startActivity(intent);
            }
        });

        final ImageButton actionButton = (ImageButton)view.findViewById(R.id.followButton);

        // use custom button resourceId if it is available
        int customResourceId = ((ListOfListsFragment)this.loaderCreator).customButtonResourceId;
        if(customResourceId > 0)
            actionButton.setImageResource(customResourceId);

        actionButton.setVisibility(View.VISIBLE);

        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                for(CachedAbstractAPIEntity cachedList : cachedItems)
                    cachedList.selected = false;

                // The new state is taken from the button's own current state, so a second tap on a
                // selected list clears it.
                boolean newSelectedState = !view.isSelected();
                actionButton.setSelected(newSelectedState);

                if(newSelectedState) {
                    // The button's id is set to its row position further down, so the id gives the
                    // index into cachedItems.
                    int usersPosition = view.getId();
                    cachedItems.get(usersPosition).selected = true;
                }

                notifyDataSetChanged();
            }
        });

        // The id is overwritten with the position so that the click listener can find this row's
        // cache entry.
        actionButton.setId(position);

        if(!challengePreSelected && challenge != null) {
            if (itemList.getChallengeId() == challenge.getId()){
                cachedItems.get(position).selected = true;
                challengePreSelected = true;
            }
        }

        // The button is synced to the cached flag on each bind, so the selection survives redraws.
        actionButton.setSelected(cachedItems.get(position).selected);

        return view;
    }

    /**
     * For example, if the entries with entity ids 5 and 8 are selected, the result is {5, 8}.
     */
    public HashSet<Integer> getSelectedIds() {
        HashSet<Integer> selectedItems = new HashSet<Integer>();

        for(CachedAbstractAPIEntity cachedList : cachedItems) {
            if(cachedList.selected)
                selectedItems.add(cachedList.entity.getId());
        }

        return selectedItems;
    }
}
