/*
 * Lists user search results with tick and untick actions. The fragment hides itself as soon as its
 * activity is created. registerCallbacks stores the tick and untick callbacks, and each
 * newSearchQuery builds a new paged source and a new adapter from them, so the callbacks must be
 * registered before a query for its adapter to get them.
 */
package com.calvoria.android.wamo.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.google.inject.Inject;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.adapters.ObjectCallback;
import com.calvoria.android.wamo.activities.adapters.PagedModelSource;
import com.calvoria.android.wamo.activities.adapters.UsersAdapter;
import com.calvoria.android.wamo.activities.helpers.interfaces.IViewHelper;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import roboguice.fragment.RoboListFragment;

public class ConnectSearchFragment extends RoboListFragment implements View.OnClickListener
{

    protected UsersAdapter<User> searchResultsAdapter;
    private ObjectCallback<Object, Boolean> onTickCallback;
    private ObjectCallback<Object, Boolean> onUnTickCallback;

    private PagedModelSource<User> searchResultsModelSource;

    @Inject
    private IUserService userService;

    @Inject
    protected IViewHelper viewHelper;

    public ConnectSearchFragment()
    {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        FragmentManager fm = this.getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The transaction hides this fragment right after its activity is created, so it starts
        // out invisible.
        ft.hide(this);
        ft.commit();
    }

    public void registerCallbacks(ObjectCallback<Object, Boolean> onTickCallback, ObjectCallback<Object, Boolean> onUnTickCallback)
    {
        this.onTickCallback = onTickCallback;
        this.onUnTickCallback = onUnTickCallback;
    }

    public void newSearchQuery(final String query)
    {
        // Each page fetch calls the user service search with the query, the current user, the
        // source's page and its total field.
        this.searchResultsModelSource = new PagedModelSource<User>()
        {
            @Override
            public User[] call() throws Exception
            {
                return ConnectSearchFragment.this.userService.search(query, WamoApplication.instance().getCurrentUser(), this.getPage(), this.total);
            }
        };

        // Each query replaces the previous adapter and its results instead of adding to them.
        this.searchResultsAdapter = new UsersAdapter<User>(this.searchResultsModelSource, this.viewHelper, this.onTickCallback, this.onUnTickCallback, null,
                false);

        searchResultsAdapter.setModelSource(searchResultsModelSource);
        setListAdapter(searchResultsAdapter);

    }

    @Override
    public void onClick(View view)
    {
        Log.d(this.getClass().getCanonicalName(), "actionButtonClicked!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // A click only toggles the view's selected state.
        view.setSelected(!view.isSelected());
    }
}
