/*
 * Renders paged item lists as rows. The sentinel position gets PagedAdapter's shared end-of-stream
 * view, which also requests the next page, and every other position gets a freshly inflated
 * row_list view filled from an ItemListWithItemIds. Tapping a row opens ListItemsActivity with
 * that list as the "list" extra. Null is passed as the initial selection, so no row starts
 * selected.
 */
package com.calvoria.android.wamo.activities.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.ListItemsActivity;
import com.calvoria.android.wamo.activities.loaders.LoaderCreator;
import com.calvoria.android.wamo.entities.ItemListWithItemIds;

public class PeopleSearchAdapter extends PagedAdapter {
    private ObjectCallback<Object, Boolean> onTickCallback;
    private ObjectCallback<Object, Boolean> onUnTickCallback;

    public PeopleSearchAdapter(Context context, LoaderCreator loaderCreator, ObjectCallback<Object, Boolean> onTickCallback, ObjectCallback<Object, Boolean> onUnTickCallback) {
        super(context, loaderCreator, null);
        this.onTickCallback = onTickCallback;
        this.onUnTickCallback = onUnTickCallback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Checked first so that the sentinel shows the end-of-stream view and triggers the next
        // page load instead of being drawn as a list row.
        View view = getLastView(position);
        if (view == null) {
            view = getListView(position);
        }

        return view;
    }

    /**
     * convertView is not used; every call inflates a new row.
     */
    private View getListView(int position) {
        View itemView = LayoutInflater.from(context).inflate(
                R.layout.row_list, null);
        View background = itemView
                .findViewById(R.id.listBackground);

        TextView itemNumberField = (TextView) itemView
                .findViewById(R.id.itemNumber);
        final ItemListWithItemIds itemList = (ItemListWithItemIds) getItem(position);
        int[] itemIds = itemList.getItemIds();
        // The count text keeps its layout value when the list has no ids; with three ids it shows
        // the num_of_items plural for 3.
        if (itemIds != null && itemIds.length > 0
                && itemNumberField != null) {
            int count = itemIds.length;
            itemNumberField.setText(context
                    .getResources().getQuantityString(
                            R.plurals.num_of_items, count,
                            count));
        }
        TextView listNameField = (TextView) itemView
                .findViewById(R.id.listName);
        if (listNameField != null) {
            listNameField.setText(itemList.getTitle());
        }
        SimpleDraweeView listImage = (SimpleDraweeView) itemView
                .findViewById(R.id.listImage);
        if (listImage != null) {
            String listImageLink = itemList.getImageUrl();
            // No image is requested when the list has no URL.
            if (listImageLink != null) {
                listImage.setImageURI(Uri
                        .parse(listImageLink));
            }
        }

        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,
                        ListItemsActivity.class);
                // itemList is the entity captured for this row, so the activity receives the list
                // that was drawn, whatever the adapter holds at that position later.
                intent.putExtra("list", itemList);
                context.startActivity(intent);
            }
        });

        return itemView;
    }
}
