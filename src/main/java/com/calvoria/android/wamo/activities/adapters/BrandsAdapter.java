/*
 * Pages brand users into cells, each with a follow toggle whose selected state mirrors whether the
 * current user follows that brand. Each cell is built once per position and then reused through
 * getLastView. The follow state is also copied into the cached item's selected flag.
 * getSelectedIds collects those flags, and setItemSelected updates the flag together with the
 * user's own follow state.
 */
package com.calvoria.android.wamo.activities.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.adapters.base.CachedAbstractAPIEntity;
import com.calvoria.android.wamo.activities.loaders.LoaderCreator;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IListService;

import java.util.HashSet;

public class BrandsAdapter extends PagedAdapter {

    private final View.OnClickListener clickListener;
    private final IListService listService;

    public BrandsAdapter(Context context, LoaderCreator loaderCreator, HashSet<Integer> initialSelection, View.OnClickListener clickListener, IListService listService) {
        super(context, loaderCreator, initialSelection);
        this.clickListener = clickListener;
        this.listService = listService;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the cell already built for this position; convertView is ignored, so each
        // position keeps its own view.
        View lastView = getLastView(position);
        if (lastView == null) {
            lastView = LayoutInflater.from(context).inflate(R.layout.cell_brand, parent, false);

            User brand = (User) getItem(position);

            SimpleDraweeView brandImage = (SimpleDraweeView) lastView.findViewById(R.id.brandImage);

            String imageUrl = brand.getProfilePhotoUrl();
            if (imageUrl != null) {
                brandImage.setImageURI(Uri.parse(imageUrl));
            }

            lastView.findViewById(R.id.followButton).setVisibility(View.VISIBLE);
            ImageButton actionButton = (ImageButton) lastView.findViewById(R.id.followButton);
            actionButton.setOnClickListener(clickListener);
            // Keeps the cached selection in line with the user's follow flag, overriding any
            // initial selection for this position.
            cachedItems.get(position).selected = brand.isCurrentUserFollowing();
            // The button's id is set to the position so that the shared clickListener can tell
            // which cell was tapped.
            actionButton.setId(position);
            actionButton.setSelected(brand.isCurrentUserFollowing());

            // Setting the opacity only to be highlighted if its selected

            brandImage.setAlpha((float) (actionButton.isSelected() ? 1 : 0.5));
        }

        return lastView;
    }

    /**
     * Collects entity ids, not positions, of every cached item marked selected; the set is empty
     * when none is.
     */
    public HashSet<Integer> getSelectedIds() {
        HashSet<Integer> selectedIds = new HashSet<Integer>();
        for (CachedAbstractAPIEntity cachedItem : cachedItems) {
            if (cachedItem.selected == true) {
                selectedIds.add(cachedItem.entity.getId());
            }
        }
        return selectedIds;
    }

    @Override
    public void setItemSelected(int position, boolean selected) {
        super.setItemSelected(position, selected);
        User user = (User) getItem(position);
        user.setCurrentUserFollowing(selected);
        notifyDataSetChanged();
    }

}
