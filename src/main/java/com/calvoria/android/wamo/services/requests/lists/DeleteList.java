/*
 * Deletes one of the logged-in user's lists by sending an HTTP DELETE with an empty body to a path
 * built from the user id and the list id, expecting no response data.
 */
package com.calvoria.android.wamo.services.requests.lists;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.ItemList;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;

public class DeleteList extends AbstractAPIRequest<Void> 
		implements IAPIRequest<Void> {

	private static final long serialVersionUID = 1L;
	
	private final ItemList listToDelete;
	
	public DeleteList(User loggedInUser, ItemList listToDelete) {
		super(loggedInUser);
		this.listToDelete = listToDelete;
		this.apiPath = "/users/%d/lists/%d";
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String getRelativePath() {
		// Both ids are read when this runs, not at construction, so user 9 and list 42 give
		// "/users/9/lists/42" with ASCII digits from Locale.ENGLISH.
		return String.format(Locale.ENGLISH, this.apiPath, 
				this.loggedInUser.getId(),
				listToDelete.getId());
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpDelete();
	}

	@Override
	public String getRequestData() throws IOException {
		// A DELETE here carries no payload, so the request data is the empty string.
		return "";
	}

	@Override
	public TypeReference<Void> getTypeReference() {
		return new TypeReference<Void>() {};
	}

	@Override
	public boolean isResponseBodyContainsData() {
		return false;
	}
}
