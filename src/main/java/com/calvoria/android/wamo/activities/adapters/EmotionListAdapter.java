/*
 * Pages items into rows showing an image, a title and a price, building each row once per position
 * and reusing it through getLastView. Tapping a row opens ViewItemActivity with that item, but
 * only when canViewItems was true at construction; otherwise a toast tells the user to follow the
 * owner first. No initial selection is passed to PagedAdapter.
 */
package com.calvoria.android.wamo.activities.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.ViewItemActivity;
import com.calvoria.android.wamo.activities.loaders.LoaderCreator;
import com.calvoria.android.wamo.entities.Item;

public class EmotionListAdapter extends PagedAdapter {
    private final boolean canViewItems;

    public EmotionListAdapter(Context context, LoaderCreator loaderCreator, boolean canViewItems) {
        super(context, loaderCreator, null);
        this.canViewItems = canViewItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View lastView = getLastView(position);
        if (lastView == null) {
            lastView = LayoutInflater.from(context).inflate(R.layout.row_list_no_buttons, parent, false);

            final Item item = (Item) getItem(position);
            final SimpleDraweeView itemImage;
            TextView field;

            itemImage = (SimpleDraweeView) lastView.findViewById(R.id.listImage);
            // Each lookup is null-checked, so the row layout may leave out a field.
            if (itemImage != null) {
                String imageUrl = item.getImageUrl();
                if (imageUrl != null) {
                    itemImage.setImageURI(Uri.parse(imageUrl));
                }
            }

            field = (TextView) lastView.findViewById(R.id.listName);
            String listTitle = item.getTitle();

            // A missing or empty title leaves the layout's default text in place.
            if (field != null && listTitle != null && listTitle.length() > 0) {
                field.setText(listTitle);
            }

            field = (TextView) lastView.findViewById(R.id.listDetail);
            String listDetail = item.getPrice();
            if (field != null && listDetail != null && listDetail.length() > 0) {
                // The price is shown after a pound sign, so "4.99" becomes "£4.99"; with no price
                // the field is made INVISIBLE, which keeps its space so rows still line up.
                field.setText("\u00a3" + listDetail);
            } else {
                field.setVisibility(View.INVISIBLE);
            }

            // The listener sits on the background view, so the whole row is the tap target; item
            // is final so that the listener can capture it.
            lastView.findViewById(R.id.listBackground).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Fixed at construction, so the same choice applies to every row of this
                    // adapter.
                    if (canViewItems) {
                        Intent intent = new Intent(context, ViewItemActivity.class);
                        intent.putExtra("item", item);
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(context.getApplicationContext(), "You need to follow somebody to see the content of their items. Tap back and follow the person to see the item content.", Toast.LENGTH_LONG).show();
                    }
                }
            });

        }

        return lastView;
    }

}
