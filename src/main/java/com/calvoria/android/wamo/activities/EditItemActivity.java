/*
 * Opens an item from the "item" extra for editing, or only for rating when the current user does
 * not own it. It reloads the item from itemService, starts change tracking and fills each form
 * field whose value has content. On save it copies the form back into the item, sends it with
 * updateItem and closes.
 */
package com.calvoria.android.wamo.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.base.BaseItemActivity;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;

import java.util.concurrent.Callable;

public class EditItemActivity extends BaseItemActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		item = (Item)getIntent().getSerializableExtra("item");

		// With no item extra, the screen closes without building its form.
		if (this.item == null)
			finish();
		else
		{
			try
			{
				// Replaces the item from the extra with a fresh copy. On a ServiceException the
				// extra's copy is kept. Change tracking starts on whichever copy is shown.
				this.item = this.itemService.getItem(WamoApplication.instance().getCurrentUser(), this.item.getId());
			}
			catch (ServiceException e)
			{
				viewHelper.handleException(e);
			}
			this.item.trackChanges();

			// This runs before the fields are filled, so a non-owner sees the values in disabled
			// fields.
			sortOutUIDependingOnOwnership();
			
			saveItem.setText(R.string.edit_item);

			viewHelper.hookUpEmotionButtons(this.emotionButtonContainer, this.item);
			this.itemImage.setImageURI(Uri.parse(this.item.getImageUrl()));

			if (stringHasContent(item.getTitle()))
				this.itemTitle.setText(this.item.getTitle());
			if (stringHasContent(item.getDescription()))
				this.itemDescription.setText(this.item.getDescription());
			if (stringHasContent(item.getLocation()))
				this.itemLocation.setText(this.item.getLocation());
			if (stringHasContent(item.getPrice()))
				this.itemPrice.setText(this.item.getPrice());
			if (stringHasContent(item.getUrl()))
				this.itemWebAddress.setText(this.item.getUrl());

			// The location and price rows stay hidden even when their fields were filled just
			// above.
			locationRow.setVisibility(View.GONE);
			priceRow.setVisibility(View.GONE);

			// The list drop-down is hidden once the item belongs to at least one list.
			if (item.getListIds().size() > 0)
				listDropDown.setVisibility(View.GONE);

			saveItemButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					startTaskWithProgressBar(new Callable<Void>()
					{
						public Void call() throws Exception
						{
							// The form values must be copied into the item before updateItem sends
							// it.
							updateItemProperties();
							itemService.updateItem(WamoApplication.instance().getCurrentUser(), item);
							finish();
							return null;
						}
					});
				}
			});
		}
	}

	/**
	 * The item's owner id is compared with the current user's id. Non-owners get read-only fields,
	 * no save button and the rate title; the emotion buttons hooked up in onCreate are left alone.
	 */
	private void sortOutUIDependingOnOwnership() {
		if ( !item.getUserId().equals(WamoApplication.instance().getCurrentUser().getId())) {
			
			itemTitle.setEnabled(false);
			itemDescription.setEnabled(false);
			itemPrice.setEnabled(false);
			itemLocation.setEnabled(false);
			itemWebAddress.setEnabled(false);

			saveItemButton.setVisibility(View.GONE);
			pageName.setText(R.string.rate_item);
			
		} else {
			pageName.setText(R.string.edit_item);
		}
	}
}
