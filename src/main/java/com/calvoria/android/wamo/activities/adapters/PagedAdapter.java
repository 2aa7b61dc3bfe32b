/*
 * Keeps a flat list of entities loaded page by page, and the list always ends in a sentinel entry
 * whose page and id are Integer.MAX_VALUE. addPageToLists replaces a page and everything after it,
 * then re-adds the sentinel at the end. getLastView lets subclasses render that sentinel as one
 * shared end-of-stream view, and each time it is requested it asks the LoaderCreator for nextPage.
 * The end-of-stream view switches between a stream-end icon and an updating indicator.
 */
package com.calvoria.android.wamo.activities.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;

import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.adapters.base.CachedAbstractAPIEntity;
import com.calvoria.android.wamo.activities.loaders.LoaderCreator;
import com.calvoria.android.wamo.entities.ItemList;
import com.calvoria.android.wamo.entities.ItemListWithItemIds;
import com.calvoria.android.wamo.entities.base.AbstractAPIEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class PagedAdapter extends BaseAdapter {
    protected Context context;
    protected LoaderCreator loaderCreator;

    protected DisplayMetrics displayMetrics;
    protected List<CachedAbstractAPIEntity> cachedItems;
    /**
     * Ids to preselect as their entities arrive; each id is removed once applied, so it marks only
     * the first matching entity. It may be null.
     */
    private HashSet<Integer> initialSelection;

    /**
     * Page number used by the next loader request; it is set to one past the last page passed to
     * addPageToLists, even when that page was empty.
     */
    private int nextPage = 1;
    private ItemList endOfStream;
    private View endOfStreamView;

    public PagedAdapter(Context context, LoaderCreator loaderCreator, HashSet<Integer> initialSelection) {
        this.context = context;
        cachedItems = new ArrayList<>();
        this.loaderCreator = loaderCreator;
        this.initialSelection = initialSelection;

        endOfStream = new ItemListWithItemIds();
        endOfStream.setId(Integer.MAX_VALUE);
        // The sentinel starts as the only entry, so a new adapter has a count of 1, and
        // getLastView on position 0 requests page 1.
        cachedItems.add(new CachedAbstractAPIEntity(Integer.MAX_VALUE, endOfStream));
        endOfStreamView = LayoutInflater.from(context).inflate(R.layout.container_end_of_stream, null);
        showEndOfStreamIcon();

        // Read once at construction from the default display; later display changes do not update
        // this field.
        displayMetrics = getDisplayMetrics(context);
    }

    @Override
    public int getCount() {
        return cachedItems.size();
    }

    @Override
    public Object getItem(int position) {
        return cachedItems.get(position).entity;
    }

    @Override
    public long getItemId(int position) {
        return cachedItems.get(position).entity.getId();
    }

    public boolean isItemSelected(int position) {
        return cachedItems.get(position).selected;
    }

    public void setItemSelected(int position, boolean selected) {
        cachedItems.get(position).selected = selected;
    }

    /**
     * Null data changes nothing, and empty data only advances nextPage. Otherwise every entry from
     * pageNumber onward is dropped. For example, reloading page 1 while pages 1 and 2 are cached
     * clears both before page 1's new entities are appended.
     */
    public void addPageToLists(int pageNumber, AbstractAPIEntity[] data) {
        if (data == null) {
            return;
        }

        nextPage = pageNumber + 1;
        if (data.length < 1) {
            return;
        }

        List<CachedAbstractAPIEntity> itemsToDelete = new ArrayList<>();
        for (CachedAbstractAPIEntity cachedEntity : cachedItems) {
            if (cachedEntity.page >= pageNumber && cachedEntity.page < Integer.MAX_VALUE) {
                itemsToDelete.add(cachedEntity);
            }
        }

        cachedItems.removeAll(itemsToDelete);
        // Removes the sentinel, which is the last entry, so the new page can be appended and a new
        // sentinel added after it.
        cachedItems.remove(cachedItems.size() - 1);

        for (AbstractAPIEntity entity : data) {
            CachedAbstractAPIEntity cacheditem = new CachedAbstractAPIEntity(pageNumber, entity);
            if (initialSelection != null && initialSelection.contains(entity.getId())) {
                cacheditem.selected = true;
                initialSelection.remove(entity.getId());
            }

            cachedItems.add(cacheditem);
        }

        cachedItems.add(new CachedAbstractAPIEntity(Integer.MAX_VALUE, endOfStream));
        notifyDataSetChanged();
    }

    /**
     * Returns null for any real entry so the caller builds its own row; for the sentinel it also
     * requests nextPage each time it is called.
     */
    protected View getLastView(int position) {
        View endOfStreamView = null;
        if (cachedItems.get(position).entity.getId() == Integer.MAX_VALUE) {
            loaderCreator.createLoader(nextPage);
            endOfStreamView = this.endOfStreamView;
        }
        return endOfStreamView;
    }

    public void showEndOfStreamIcon() {
        endOfStreamView.findViewById(R.id.streamEnd).setVisibility(View.VISIBLE);
        endOfStreamView.findViewById(R.id.updating).setVisibility(View.GONE);
    }

    public void showEndOfStreamProgressIndicator() {
        endOfStreamView.findViewById(R.id.streamEnd).setVisibility(View.GONE);
        endOfStreamView.findViewById(R.id.updating).setVisibility(View.VISIBLE);
    }

    public void hideEndOfStreamProgressIndicator() {
        endOfStreamView.findViewById(R.id.updating).setVisibility(View.GONE);
    }

    @NonNull
    private static DisplayMetrics getDisplayMetrics(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        return metrics;
    }
}
