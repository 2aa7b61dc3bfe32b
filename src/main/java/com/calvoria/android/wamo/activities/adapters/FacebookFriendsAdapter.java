/*
 * Lists the signed-in user's Facebook friends with a search filter and a footer row. refresh()
 * sets a pending flag and posts requestFriendsList to the UI handler; that sends a Graph "my
 * friends" request whose callback, showFacebookFriends, rebuilds allModels (all friends, keyed by
 * name), copies it into models (what is shown) and reapplies any stored query. search() and
 * showAll() rebuild models from allModels without a new request. Every count and position includes
 * one extra trailing row, the end-of-stream view, which shows a spinner while a request runs and
 * an end marker afterwards.
 */
package com.calvoria.android.wamo.activities.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.adapters.base.RefreshablePageableBaseAdapter;
import com.calvoria.android.wamo.activities.adapters.interfaces.ISearchable;
import com.calvoria.android.wamo.activities.helpers.interfaces.IViewHelper;
import com.calvoria.android.wamo.entities.FacebookFriend;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendsAdapter extends RefreshablePageableBaseAdapter implements ISearchable {

    protected final IViewHelper viewHelper;
    /**
     * Created once in the constructor and returned for the trailing row; staticListViews records
     * it so getView never fills it as a friend row.
     */
    protected final View endOfStreamView;
    protected final Set<View> staticListViews = new HashSet<>();

    protected final TreeMap<String, FacebookFriend> allModels = new TreeMap<>();
    /**
     * Sorted by key: by name when unfiltered, by the match-position key from performSearch while a
     * query is active.
     */
    protected TreeMap<String, FacebookFriend> models = new TreeMap<String, FacebookFriend>();
    private String query = null;
    protected String publishName;
    protected String publishCaption;
    protected String publishDescription;
    protected String publishPicture;

    /**
     * These hold string resource ids, set in the constructor, not message text.
     */
    protected int requestFailed;
    protected int requestSent;
    protected int requestCancelled;

    /**
     * Blocks overlapping friend-list requests. It is set when a request is posted and cleared as
     * soon as a response arrives.
     */
    private final AtomicBoolean facebookOperationPending = new AtomicBoolean(false);

    /**
     * Constant callbacks handed to the view helper for each row; one always answers false, the
     * other always answers true, whatever object it is given.
     */
    private final ObjectCallback<Object, Boolean> unselectedCallback = new ObjectCallback<Object, Boolean>() {
        @Override
        public Boolean call(Object o) throws Exception {
            return false;
        }
    };
    private final ObjectCallback<Object, Boolean> selectedCallback = new ObjectCallback<Object, Boolean>() {
        @Override
        public Boolean call(Object o) throws Exception {
            return true;
        }
    };

    public FacebookFriendsAdapter(Activity context, IViewHelper viewHelper, String[] facebookBasicPermissionList,
                                  String[] facebookPublishPermissionList) {


        this.viewHelper = viewHelper;
        this.endOfStreamView = viewHelper.createEndOfStreamView();
        staticListViews.add(endOfStreamView);

        requestFailed = R.string.invitation_failed;
        requestSent = R.string.invitation_sent;
        requestCancelled = R.string.invitation_cancelled;

    }

    @Override
    public void refresh() {
        try {
            if (!facebookOperationPending.get()) {
                requestAllNeededPermissionsAndFriendsList();
            }
        } catch (Exception e) {
            viewHelper.handleException(e);
            e.printStackTrace();
        }
    }

    /**
     * Runs the base notify through the UI handler, so the Graph callback and the search methods
     * can call it from whatever thread they run on.
     */
    public void notifyDataSetChanged() {
        WamoApplication.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                FacebookFriendsAdapter.super.notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        // The extra 1 is the end-of-stream row, so an empty or null model set still gives a count
        // of 1.
        return models != null ? models.size() + 1 : 1;
    }

    @Override
    public int getTotal() {
        return getCount();
    }



    @Override
    public FacebookFriend getItem(int position) {
        // Copies all values into a new list on each call, so every lookup costs time in proportion
        // to the number of friends; the footer position returns null.
        return models != null && position < models.size() ? new ArrayList<>(models.values()).get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        View view;
        if (models != null && position < models.size()) {
            FacebookFriend item = getItem(position);
            // A convertView that is the end-of-stream view is never reused for a friend; a fresh
            // row view is made in its place.
            view = item == null
                    ? null
                    : populateView(
                                item,
                                convertView == null || staticListViews.contains(convertView)
                                        ? generateNewView(item)
                                        : convertView,
                                parent);
        } else {
            view = endOfStreamView;
        }

        return view;
    }

    protected void showUpdating() {
        WamoApplication.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                endOfStreamView.findViewById(R.id.streamEnd).setVisibility(View.GONE);
                endOfStreamView.findViewById(R.id.updating).setVisibility(View.VISIBLE);
            }
        });
    }

    protected void showEndOfStream() {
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
        // Row ids are just positions; the footer and anything past the models share id 0.
        return models != null && position < models.size() ? position : 0;
    }

    protected View generateNewView(FacebookFriend item) {
        return viewHelper.createFacebookUserView(item, selectedCallback, unselectedCallback);
    }

    protected View populateView(FacebookFriend item, View view, ViewGroup parent) {
        return viewHelper.populateFacebookUserView(item, false, selectedCallback, unselectedCallback, null, view);
    }

    /**
     * The pending flag is cleared first so that a later refresh() can start a new request. An
     * error ends the request without asking again. Entries that fail to parse are skipped. A null
     * array with no error falls through and leaves the list empty.
     */
    public void showFacebookFriends( JSONArray jsonArray , GraphResponse graphResponse) {
        facebookOperationPending.set(false);

        // Cleared before parsing, so each response fully replaces the earlier friend set instead
        // of adding to it.
        allModels.clear();

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jo_inside = jsonArray.getJSONObject(i);
                    FacebookFriend facebookFriend = new FacebookFriend(jo_inside);
                    // Keys are names, so two friends with the same name keep only the one parsed
                    // later.
                    allModels.put(facebookFriend.name, facebookFriend);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else if(graphResponse.getError() != null){
            showEndOfStream();
            return;

        }

          // models gets its own copy, so performSearch can clear it without emptying allModels.
          models = new TreeMap<>(allModels);
          // A query typed before the friends arrived is applied here, since search() only stores
          // it while allModels is empty.
          performSearch();
          notifyDataSetChanged();

        showEndOfStream();
    }

    /**
     * Does nothing for a null or blank query, leaving models as the full copy. Otherwise both name
     * and query are lower-cased with the ENGLISH locale and stripped of spaces, and any name
     * containing the query is kept. Example: query "An" and name "Diana Ross" give "an" in
     * "dianaross" at index 2.
     */
    private void performSearch() {
        if (this.query != null && this.query.trim().length() != 0) {
            models.clear();
            // Pads the match index to the ten digits of any int, so a match at index 5 becomes
            // "0000000005" and sorts before one at index 12.
            String format = "%010d";

            for (FacebookFriend facebookFriend : allModels.values()) {
                String haystack = facebookFriend.name.trim().toLowerCase(Locale.ENGLISH).replaceAll(" ", "");
                String needle = query.trim().toLowerCase(Locale.ENGLISH).replaceAll(" ", "");

                int hitRating = haystack.indexOf(needle);
                if (hitRating >= 0) {
                    // Sorts earlier matches first, breaks ties by the normalized name, and the
                    // trailing id keeps two friends with the same name as separate keys. For the
                    // example above the key is "0000000002dianaross" followed by the id.
                    String key = String.format(format, hitRating) + haystack + facebookFriend.id;
                    models.put(key, facebookFriend);
                }
            }

            notifyDataSetChanged();
        }
    }

    private void requestAllNeededPermissionsAndFriendsList() {

        // The flag is set before posting, so a second call before the post runs sends nothing.
        if (facebookOperationPending.compareAndSet(false, true)) {

            WamoApplication.getUiHandler().post(new Runnable() {
                @Override
                public void run() {

                    // Posted to the UI handler, so the request is built there rather than on the
                    // caller's thread.
                    requestFriendsList();
                }
            });
        }
    }

    private void requestFriendsList() {
        // Shows the spinner in the footer before the request is sent; showFacebookFriends switches
        // it back to the end marker.
        this.showUpdating();

        // A batch of one request using the current access token; its callback is the only place
        // that clears the pending flag.
        GraphRequestBatch batch = new GraphRequestBatch(
                GraphRequest.newMyFriendsRequest(
                        AccessToken.getCurrentAccessToken(),
                        new GraphRequest.GraphJSONArrayCallback() {
                            @Override
                            public void onCompleted(
                                    JSONArray jsonArray,
                                    GraphResponse response) {
                               showFacebookFriends(jsonArray , response);
                            }
                        })
        ) ;
        batch.executeAsync();
    }

    @Override
    public void search(String query) {
        // A null or blank query acts as "show everything" and drops any earlier filter.
        if (query != null && query.trim().length() > 0) {
            this.query = query;
            if (allModels != null && allModels.size() > 0) {
                performSearch();
            }
        } else {
            showAll();
        }
    }

    @Override
    public void showAll() {
        this.query = null;
        // A fresh copy of allModels, so a later performSearch clears only this copy.
        models = new TreeMap<String, FacebookFriend>(allModels);
        notifyDataSetChanged();
    }
}
