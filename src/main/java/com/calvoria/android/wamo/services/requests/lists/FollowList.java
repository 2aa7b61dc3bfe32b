/*
 * Makes the logged-in user follow a list by POSTing an empty body to that list's follow path, with
 * no response data expected.
 */
package com.calvoria.android.wamo.services.requests.lists;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.ItemList;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class FollowList extends AbstractAPIRequest<Void> implements
		IAPIRequest<Void> {

	private static final long serialVersionUID = 1L;
	private final ItemList list;

	public FollowList(User loggedInUser, ItemList list) {
		super(loggedInUser);
		this.list = list;
		this.apiPath = "/users/%d/lists/%d/follow";
	}

	@Override
	public String getRelativePath() {
		// The user segment is the logged-in user's id, not anything read from the list, so user 9
		// following list 42 posts to "/users/9/lists/42/follow".
		return String.format(Locale.ENGLISH, this.apiPath, this.loggedInUser.getId(),
				this.list.getId());
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpPost();
	}

	@Override
	public String getRequestData() throws IOException {
		// Following is expressed by the path and method alone; the POST body is empty.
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
