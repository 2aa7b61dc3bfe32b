/*
 * Lets the user pick lists in the embedded list-of-lists fragment and copy the item passed in the
 * intent into them. Pressing save reads the item and the fragment's selected ids. copyItem then
 * hands both to the item service inside a task the activity helper runs with a progress bar, and
 * the activity finishes once the copy call returns.
 */
package com.calvoria.android.wamo.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.base.BaseActivity;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.fragments.ListOfListsFragment;
import com.calvoria.android.wamo.fragments.SelectableFragment;
import com.calvoria.android.wamo.services.interfaces.IItemService;

import java.util.HashSet;
import java.util.concurrent.Callable;

import roboguice.inject.InjectView;

public class AddItemToListsActivity extends BaseActivity
{
    @InjectView(R.id.pageNameText)
    protected TextView pageNameText;

    @InjectView(R.id.navigationBack)
    protected ImageButton navigationBack;

    @InjectView(R.id.saveAndReturnButton)
    protected Button saveButton;

    @Inject
    protected IItemService itemService;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_add_item_to_lists);

        this.viewHelper.hookUpBackButton(navigationBack, this);
        this.viewHelper.setPageName(pageNameText, R.string.select_list);

        // The cast assumes the layout's listFragment is a ListOfListsFragment. The field is set
        // here, before any click is possible, so the fragment already has the radio selector
        // drawable as its custom button resource.
        ListOfListsFragment listFragment = (ListOfListsFragment)getSupportFragmentManager().findFragmentById(R.id.listFragment);
        listFragment.customButtonResourceId = R.drawable.selector_radio;

        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The "item" extra is read on each click rather than in onCreate. If the fragment
                // is not a SelectableFragment, the click does nothing and the screen stays open.
                final Item item = (Item)getIntent().getSerializableExtra("item");
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.listFragment);

                if(fragment instanceof SelectableFragment)
                {
                    SelectableFragment selectableFragment = (SelectableFragment)fragment;
                    final HashSet<Integer> selectedListIds = selectableFragment.getSelectedIds();
                    copyItem(item, selectedListIds);
                }
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    private void copyItem(final Item item, final HashSet<Integer> selectedListIds)
    {
        activityHelper.startTaskWithProgressBar(this, new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                // The array is sized to the set, so an empty selection passes an empty array. Id
                // order follows HashSet iteration, not the order the lists were ticked.
                final Integer[] listIds = selectedListIds.toArray(new Integer[selectedListIds.size()]);
                itemService.copyItemToMyLists(WamoApplication.instance().getCurrentUser(), item, listIds);
                // finish is reached only if the copy call does not throw, so a failed copy leaves
                // the screen open.
                AddItemToListsActivity.this.finish();

                return null;
            }
        });
    }
}
