/*
 * Base for screens built on a RoboListActivity. It logs each lifecycle step under the concrete
 * class name, wraps the context for Calligraphy fonts, and reloads listAdapter on a background
 * executor thread whenever the screen resumes. setListAdapter is routed through the UI handler so
 * adapters can be attached from worker threads. resumeWithoutReload lets subclasses resume without
 * that reload.
 */
package com.calvoria.android.wamo.activities.base;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.google.inject.Inject;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.adapters.base.RefreshablePageableBaseAdapter;
import com.calvoria.android.wamo.activities.helpers.interfaces.IActivityHelper;
import com.calvoria.android.wamo.activities.helpers.interfaces.IViewHelper;
import com.calvoria.android.wamo.services.interfaces.IListService;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import java.util.HashSet;

import roboguice.activity.RoboListActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseListViewActivity extends RoboListActivity {
    @Inject
    protected IActivityHelper activityHelper;

    @Inject
    protected IViewHelper viewHelper;

    @Inject
    protected IListService listService;

    @Inject
    protected IUserService userService;

    /**
     * When a subclass sets this, every onResume reloads it in the background.
     */
    protected RefreshablePageableBaseAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(this.getClass().getCanonicalName(), "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        Log.d(this.getClass().getCanonicalName(), "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d(this.getClass().getCanonicalName(), "onPause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Log.d(this.getClass().getCanonicalName(), "onRestart");
        super.onRestart();
    }

    @Override
    protected void onStart() {
        Log.d(this.getClass().getCanonicalName(), "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d(this.getClass().getCanonicalName(), "onStop");
        super.onStop();
        Log.d(this.getClass().getCanonicalName(), "onStop-");
    }

    /**
     * Wrapping the base context with Calligraphy lets its fonts apply to views this activity
     * inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        Log.d(this.getClass().getCanonicalName(), "onResume");
        super.onResume();
        // refresh() runs on a thread from the multi-thread executor, not on the UI thread.
        if (listAdapter != null) {
            WamoApplication.getMultiThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    listAdapter.refresh();
                }
            });
        }
        Log.d(this.getClass().getCanonicalName(), "onResume-");
    }

    /**
     * Bypasses this class's onResume, so there is no logging and no adapter refresh, while the
     * parent's onResume still runs. A subclass can call this from its own onResume instead of
     * super.onResume().
     */
    protected void resumeWithoutReload() {
        super.onResume();
    }

    /**
     * Posting to the UI handler lets this be called from worker threads. The adapter is attached
     * later, on the UI thread.
     */
    @Override
    public void setListAdapter(final ListAdapter listAdapter) {
        WamoApplication.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                BaseListViewActivity.super.setListAdapter(listAdapter);
            }
        });
    }

    /**
     * Collects the Integer tags of selected views with id listId in vg and all nested groups.
     * findViewById returns only the first match in a subtree, so each child group is searched too.
     * The HashSet merges repeats when one view is found from several levels: a selected view
     * tagged 7 two groups deep yields {7}. A tag that is not an Integer throws ClassCastException.
     */
    private HashSet<Integer> getSelectedListIds(ViewGroup vg, int listId) {
        HashSet<Integer> listIds = new HashSet<>();
        View v;
        if ((v = vg.findViewById(listId)) != null && v.isSelected()) {
            listIds.add((Integer) v.getTag());
        }

        for (int i = 0; i < vg.getChildCount(); i++) {
            v = vg.getChildAt(i);
            if (v instanceof ViewGroup) {
                HashSet<Integer> nestedListIds = getSelectedListIds((ViewGroup) v, listId);
                listIds.addAll(nestedListIds);
            }
        }

        return listIds;
    }
}
