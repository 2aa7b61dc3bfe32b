/*
 * Loads one item by the id in the "item_id" extra behind a transparent progress overlay, then
 * opens ViewItemActivity scrolled to its last comment and closes. A missing or negative id closes
 * the screen at once. A null item from the loader closes it without opening anything.
 */
package com.calvoria.android.wamo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;

import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.base.BaseActivity;
import com.calvoria.android.wamo.activities.loaders.ItemLoader;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.services.interfaces.IItemService;

public class DeepLinkItemActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Item> {
	
	@Inject
	IItemService itemService;
	
	private int itemId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		progressIndicator = LayoutInflater.from(this).inflate(R.layout.overlay_progress_transparent, null);
		rootViewGroup.addView(progressIndicator);
		
		Intent intent = this.getIntent();
		
		itemId = intent.getIntExtra("item_id", -1);
		if ( itemId >= 0 ){
			createNewLoader();
		} else {
			finish();
		}
	}
	
	private void createNewLoader() {
		// The loader id is ItemLoader.loaderUID plus the item id, so item 42 uses loaderUID+42 and
		// different items get different loaders; onCreateLoader reads the id from the field, not
		// from args.
		getSupportLoaderManager().initLoader(ItemLoader.loaderUID + itemId, null, this);
	}

	@Override
	public Loader<Item> onCreateLoader(int id, Bundle args) {
		return new ItemLoader(this, itemService, itemId);
	}

	@Override
	public void onLoadFinished(Loader<Item> loader, Item item) {
		if (item != null) {
			Intent intentViewItemActivity = new Intent(this, ViewItemActivity.class);
			intentViewItemActivity.putExtra("item", item);
			intentViewItemActivity.putExtra("scroll_to_last_comment", true);
			startActivity(intentViewItemActivity);
		}
		finish();
	}

	@Override
	public void onLoaderReset(Loader<Item> loader) {}
		
}
