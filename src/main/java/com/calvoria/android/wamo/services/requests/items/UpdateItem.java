/*
 * Sends an item's pending changes as a PATCH to the same path GetItem builds. It inherits that
 * path and the item id, swaps the HTTP method, serializes only Item.getChanges() under an "item"
 * key, and expects no response data.
 */
package com.calvoria.android.wamo.services.requests.items;

import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.helpers.HttpPatch;

import java.io.IOException;
import java.util.Date;

import org.apache.http.client.methods.HttpRequestBase;

public class UpdateItem extends GetItem {

	private static final long serialVersionUID = 1L;

	String eTag;
	Date updatedAt;
	private Item itemToUpdate;

	public UpdateItem(User loggedInUser, Item itemToUpdate) {
		// itemToUpdate is dereferenced here, so a null item throws NullPointerException during
		// construction.
		super(loggedInUser, itemToUpdate.getId());
		this.itemToUpdate = itemToUpdate;
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpPatch();
	}

	@Override
	public String getRequestData() throws IOException {
		// getChanges is read when the body is built, not at construction; changes {"title":"Tea"}
		// are sent as {"item": {"title":"Tea"}}.
		return String.format("{\"item\": %s}", getObjectMapper().writeValueAsString(itemToUpdate.getChanges()));
	}

	@Override
	public boolean isResponseBodyContainsData() {
		return false;
	}
}
