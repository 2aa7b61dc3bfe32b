/*
 * Deletes one of the logged-in user's items with an empty-bodied DELETE. The path is built from
 * the user id and the item id each time getRelativePath is called, and no response data is
 * expected.
 */
package com.calvoria.android.wamo.services.requests.items;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;

public class DeleteItem extends AbstractAPIRequest<Void> implements IAPIRequest<Void>{

	private static final long serialVersionUID = 1L;
	private final Item itemToDelete;

	public DeleteItem(User loggedInUser, Item itemToDelete) {
		super(loggedInUser);
		// Only the item's id is used, and it is read when the path is built rather than here.
		this.itemToDelete = itemToDelete;
		apiPath = "/users/%d/items/%d";
	}

	@Override
	public String getRelativePath() {
		// User 7 and item 12 give "/users/7/items/12".
		return String.format(Locale.ENGLISH, apiPath, loggedInUser.getId(), itemToDelete.getId());
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpDelete();
	}

	@Override
	public String getRequestData() throws IOException {
		return "";
	}

	@Override
	public TypeReference<Void> getTypeReference() {
		return new TypeReference<Void>(){};
	}

	@Override
	public boolean isResponseBodyContainsData() {
		// false marks the response as having no body to parse.
		return false;
	}

}
