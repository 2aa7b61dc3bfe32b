/*
 * Sets the screen_generic_lists_activity layout for list-based screens and hooks the back arrow up
 * through viewHelper. Subclasses fill the list and use the injected page title, bottom button and
 * container views.
 */
package com.calvoria.android.wamo.activities.base;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.services.interfaces.IItemService;
import com.calvoria.android.wamo.services.interfaces.IListService;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public abstract class GenericListsActivity extends BaseListViewActivity {

    /**
     * These three fields hide the same-named ones in BaseListViewActivity. Both copies are
     * injected, and code in that parent class reads its own.
     */
    @Inject
    protected IItemService itemService;

    @Inject
    protected IListService listService;

    @Inject
    protected IUserService userService;

    @InjectView(R.id.navigationBack)
    protected ImageButton navigationBack;

    @InjectView(R.id.pageNameText)
    protected TextView pageNameText;

    @InjectView(R.id.bottomButton)
    protected RelativeLayout bottomButton;

    @InjectView(R.id.saveButton)
    protected Button saveButton;

    @InjectView(R.id.listContainer)
    protected RelativeLayout listContainer;

    @InjectResource(R.string.save_and_return)
    protected String saveAndReturnText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set after super.onCreate; the injected views and the back button hookup
        // depend on it.
        setContentView(R.layout.screen_generic_lists_activity);
        viewHelper.hookUpBackButton(navigationBack, this);
    }
}
