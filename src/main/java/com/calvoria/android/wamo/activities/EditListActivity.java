/*
 * Edits an existing list passed in the "list" extra: it shows the list's image, name, description
 * and sharing type, and offers save and delete. Saving copies the form into the list, sends
 * updateList, then sends recommendList when the list holds recommended member ids, and closes.
 * Deleting asks for confirmation first and, on success, returns to MyListsActivity. The type
 * selector is hidden, so the type is shown only as text.
 */
package com.calvoria.android.wamo.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.base.BaseItemListActivity;
import com.calvoria.android.wamo.entities.ItemList;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;

import java.util.concurrent.Callable;

import roboguice.inject.InjectView;

public class EditListActivity extends BaseItemListActivity {
	@InjectView(R.id.list_type_preamble) private TextView list_type_prelude;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The list is read before super.onCreate, so the field is already set when the base
		// class's onCreate runs; both branches still call super.onCreate.
		this.list = (ItemList)getIntent().getSerializableExtra("list");

		if (list == null)
		{
			super.onCreate(savedInstanceState);
			finish();
		}
		else
		{
			super.onCreate(savedInstanceState);

			this.listTypeSelector.setVisibility(View.GONE);
			// Seeds groupMemberIds with the ids already recommended for this list.
			this.groupMemberIds = this.list.getCurrentListRecommendations();

			// Tracking starts on the list as it arrived in the extra, before the form is filled.
			list.trackChanges();

			if ( list.getImageUrl() != null )
				this.profileView.setImageURI(Uri.parse(list.getImageUrl()));			

			this.viewHelper.setPageName(pageNameText, R.string.edit_list)
				.prepareFormField(this.listName)
				.prepareFormField(this.listDescription)
				.hookUpBackButton(navigationBack, this);

			if (stringHasContent(list.getTitle()))
				this.listName.setText(list.getTitle());			

			if (stringHasContent(list.getDescription()))
				this.listDescription.setText(list.getDescription());			

			selectAppropriateListType();

			this.editButtonsContainer.setVisibility(View.VISIBLE);
			this.saveListButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					startTaskWithProgressBar(new Callable<Void>()
					{
						public Void call() throws Exception
						{
							updateListProperties();
							listService.updateList(WamoApplication.instance().getCurrentUser(), list);

							// Recommendations are sent only for a non-null, non-empty id array; an
							// empty array skips the call.
							int[] recommendees = list.getCurrentListRecommendations();
							if (recommendees != null && recommendees.length > 0)
								listService.recommendList(WamoApplication.instance().getCurrentUser(), list.getId(), recommendees);

							cleanUpAfterSave();
							finish();
							return null;
						}
					});
				}
			});

			this.deleteListButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					DialogInterface.OnClickListener dialogYesClickListener = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							try
							{
								// The delete runs directly in the dialog handler. On a
								// ServiceException the error goes to viewHelper and no navigation
								// happens.
								listService.deleteList(WamoApplication.instance().getCurrentUser(), list);
								dialog.dismiss();
								Intent intent = new Intent(EditListActivity.this, MyListsActivity.class);
								// CLEAR_TOP returns to an existing MyListsActivity and drops every
								// screen above it, including this one.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
							catch (ServiceException e)
							{
								viewHelper.handleException(e);
							}
						}
					};

					DialogInterface.OnClickListener dialogNoClickListener = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(EditListActivity.this);
					builder.setMessage(getResources().getString(R.string.are_you_sure_delete_list))
							.setPositiveButton(getResources().getString(R.string.yes), dialogYesClickListener)
							.setNegativeButton(getResources().getString(R.string.no), dialogNoClickListener)
							.show();
				}
			});
		}
	}

	/**
	 * The text is the shared-with preamble, a space, and the given type string in lower case.
	 */
	private void showListType(int id) {
		this.list_type_prelude.setText(String.format("%s %s", getBaseContext().getString(R.string.shared_with_preamble), getBaseContext().getString(id).toLowerCase()));
	}
	private void selectAppropriateListType() {
		// Public is checked before group, so a list flagged as both shows as public; any other
		// list shows as private.
		if (this.list.isPublic())
			showListType(R.string.public_list_type);
		else if (this.list.isGroup()) {
			showListType(R.string.group_list_type);
			// Members are changed here too; the type selector that shows this button is hidden.
			findViewById(R.id.add_friends_button_container).setVisibility(View.VISIBLE);
		}
		else
			showListType(R.string.private_list_type);
	}
}
