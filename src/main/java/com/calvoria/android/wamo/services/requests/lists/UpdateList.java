/*
 * Sends a PATCH that carries only the changed fields of an item list, addressed by the logged-in
 * user's id and the list's id. The server's reply body is not read.
 */
package com.calvoria.android.wamo.services.requests.lists;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.ItemList;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.helpers.HttpPatch;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.client.methods.HttpRequestBase;

public class UpdateList extends AbstractAPIRequest<Void> implements
		IAPIRequest<Void> {

	private static final long serialVersionUID = 1L;

	private ItemList list;

	public UpdateList(User loggedInUser, ItemList listToUpdate) {
		super(loggedInUser);
		this.list = listToUpdate;
		this.apiPath = "/users/%d/lists/%d";
	}

	@Override
	public String getRelativePath() {
		// With user 7 and list 42 this yields /users/7/lists/42, the same base that UnfollowList
		// extends with /follow.
		return String.format(Locale.ENGLISH, apiPath, loggedInUser.getId(), list.getId());
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpPatch();
	}

	@Override
	public String getRequestData() throws IOException {
		// Wraps the JSON of list.getChanges() under a "list" key, so changes that serialize to
		// {"name":"x"} are sent as {"list": {"name":"x"}}. A serialization failure surfaces as the
		// declared IOException.
		return String.format(
				"{\"list\": %s}",
				getObjectMapper().writeValueAsString(list.getChanges()));
	}

	@Override
	public TypeReference<Void> getTypeReference() {
		return new TypeReference<Void>() {
		};
	}

	@Override
	public boolean isResponseBodyContainsData() {
		return false;
	}

}
