/*
 * Backs a list view with a growing array of API entities that is loaded page by page from a
 * PagedModelSource and always ends with one extra end-of-stream row. refresh() swaps in a whole
 * new result set, while drawing the end-of-stream row starts a background fetch of the next page;
 * that page is merged into the current models by id. Both paths hold the same lock while they talk
 * to the source and the merge. They hand the new array to publish(), which swaps it and notifies
 * the list on the UI thread. Subclasses supply the row views through generateNewView and
 * populateView.
 */
package com.calvoria.android.wamo.activities.adapters.base;

import android.view.View;
import android.view.ViewGroup;

import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.adapters.PagedModelSource;
import com.calvoria.android.wamo.activities.adapters.interfaces.IRefreshablePagedList;
import com.calvoria.android.wamo.activities.helpers.interfaces.IViewHelper;
import com.calvoria.android.wamo.entities.base.AbstractAPIEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

public abstract class BaseListAdapter<T extends AbstractAPIEntity> extends RefreshablePageableBaseAdapter implements IRefreshablePagedList {
    protected final IViewHelper viewHelper;

    /**
     * Null until the first publish runs; it is only reassigned inside publish's UI-thread
     * runnable, so the row count never changes between a count and the matching notification.
     */
    private T[] models;
    /**
     * Held by refresh and by the next-page task, so a page load and a full reload never use
     * modelSource or merge against the models at the same time.
     */
    private final Object dataRetrievalLock = new Object();

    private PagedModelSource<T> modelSource;
    protected final View endOfStreamView;

    /**
     * Views owned by the adapter itself, such as the end-of-stream row; getView never passes one
     * of them to populateView as a recycled row.
     */
    protected final Set<View> staticListViews = new HashSet<>();

    protected BaseListAdapter(IViewHelper viewHelper, PagedModelSource<T> modelSource) {
        this.viewHelper = viewHelper;
        this.modelSource = modelSource;

        endOfStreamView = viewHelper.createEndOfStreamView();
        staticListViews.add(endOfStreamView);
    }

    @Override
    public void refresh() {
        try {
            synchronized (dataRetrievalLock) {
                publish(modelSource.call());
            }
        } catch (Exception e) {
            viewHelper.handleException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Posting lets callers on any thread request a notification; the base call itself runs on
        // the UI handler's thread.
        WamoApplication.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                BaseListAdapter.super.notifyDataSetChanged();
            }
        });
    }

    /**
     * The list view may count the rows at any time on the UI thread, so the models change there,
     * together with the notification.
     */
    private void publish(final T[] fresh) {
        WamoApplication.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                models = fresh;
                BaseListAdapter.super.notifyDataSetChanged();
            }
        });
    }

    // one extra row for the end-of-stream view
    @Override
    public int getCount() {
        // With 20 models the list has 21 rows, and row 20 is the end-of-stream view; before any
        // data arrives the list has just that single row.
        return models != null ? models.length + 1 : 1;
    }

    @Override
    public int getTotal() {
        return modelSource.getTotal();
    }

    @Override
    public T getItem(int position) {
        // Returns null for the end-of-stream position and any position past the models.
        return models != null && position < models.length ? models[position] : null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (models != null && position < models.length) {
            final T item = getItem(position);
            if (item == null) {
                return null;
            }

            // A recycled static view cannot be refilled as an item row, so a fresh view is built
            // for it.
            if (convertView == null || staticListViews.contains(convertView)) {
                convertView = generateNewView(item);
            }

            return populateView(item, convertView, parent);
        } else {
            // Both changes are posted in this order, so the loading indicator is the one left
            // showing until the background task finishes.
            showEndOfStream();
            showUpdating();

            // Each time the end-of-stream row is drawn, one next-page fetch is queued on the
            // shared executor.
            WamoApplication.getMultiThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (dataRetrievalLock) {
                            final T[] nextPage = modelSource.getNextPage();

                            // An empty or null page, or a list that has no models yet, leaves the
                            // data unchanged; only the indicator is reset in finally.
                            if (nextPage != null && nextPage.length > 0 && models != null) {
                                // Keyed by id in page order, so duplicate ids within one page
                                // collapse to the last entity, kept at the first one's position.
                                final LinkedHashMap<Integer, T> nextPageData = new LinkedHashMap<>();

                                for (T t : nextPage) {
                                    nextPageData.put(t.getId(), t);
                                }

                                final ArrayList<T> currentData = new ArrayList<>(Arrays.<T>asList(models));
                                final ArrayList<T> mergedData = new ArrayList<>();

                                // replace already loaded items with their newer versions, then append the rest
                                for (int i = 0; i < currentData.size(); i++) {
                                    final T t = currentData.get(i);
                                    mergedData.add(nextPageData.containsKey(t.getId()) ? nextPageData.remove(t.getId()) : t);
                                }

                                mergedData.addAll(nextPageData.values());

                                // Passing models gives toArray the runtime element type for the
                                // generic array.
                                publish(mergedData.toArray(models));
                            }
                        }
                    } catch (Exception e) {
                        viewHelper.handleException(e);
                        e.printStackTrace();
                    } finally {
                        // Runs on success, failure and empty pages alike, so the loading indicator
                        // never stays on.
                        showEndOfStream();
                    }
                }
            });

            return endOfStreamView;
        }
    }

    private void showUpdating() {
        WamoApplication.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                endOfStreamView.findViewById(R.id.streamEnd).setVisibility(View.GONE);
                endOfStreamView.findViewById(R.id.updating).setVisibility(View.VISIBLE);
            }
        });
    }

    private void showEndOfStream() {
        WamoApplication.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                endOfStreamView.findViewById(R.id.updating).setVisibility(View.GONE);
                endOfStreamView.findViewById(R.id.streamEnd).setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // The end-of-stream row reports id 0.
        return models != null && position < models.length ? models[position].getId() : 0;
    }

    protected abstract View generateNewView(final T item);

    protected abstract View populateView(final T item, final View convertView, final ViewGroup parent);

    /**
     * Compared by reference, so setting the same source again does not reload.
     */
    public void setModelSource(PagedModelSource<T> modelSource) {
        if (this.modelSource != modelSource) {
            this.modelSource = modelSource;
            refresh();
        }
    }
}
