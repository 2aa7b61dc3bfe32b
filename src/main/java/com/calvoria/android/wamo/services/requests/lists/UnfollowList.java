/*
 * Builds a DELETE request that stops the logged-in user following an item list. The path carries
 * both the user's id and the list's id, no body is sent, and no response body is expected, so the
 * type reference is Void.
 */
package com.calvoria.android.wamo.services.requests.lists;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.ItemList;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;

public class UnfollowList extends AbstractAPIRequest<Void> implements IAPIRequest<Void> {

	private static final long serialVersionUID = 1L;

	/**
	 * The list to unfollow; only its id is read, when getRelativePath formats the path.
	 */
	private ItemList list;

	public UnfollowList(User loggedInUser, ItemList list) {
		super(loggedInUser);
		this.list = list;
		apiPath = "/users/%d/lists/%d/follow";
	}

	@Override
	public String getRelativePath() {
		// Locale.ENGLISH keeps %d in ASCII digits, so user 7 and list 42 give
		// /users/7/lists/42/follow.
		return String.format(Locale.ENGLISH, apiPath, loggedInUser.getId(), list.getId());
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
		return new TypeReference<Void>() {
		};
	}

	@Override
	public boolean isResponseBodyContainsData() {
		return false;
	}
}
