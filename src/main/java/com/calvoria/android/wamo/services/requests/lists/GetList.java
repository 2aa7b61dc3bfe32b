/*
 * Fetches a single list by owner id and list id with an HTTP GET and decodes the reply as an
 * ItemList. The two-argument constructor treats the logged-in user as the owner, while the
 * three-argument one lets the caller read another user's list.
 */
package com.calvoria.android.wamo.services.requests.lists;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.ItemList;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.util.Date;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class GetList extends AbstractAPIRequest<ItemList> implements
		IAPIRequest<ItemList> {

	private static final long serialVersionUID = 1L;

	private final int listId;
	private final int listOwnerId;

	String eTag;
	Date updatedAt;

	public GetList(User loggedInUser, int listId) {
		super(loggedInUser);

		this.listId = listId;
		// The owner defaults to the logged-in user, so user 9 asking for list 42 requests
		// "/users/9/lists/42".
		this.listOwnerId = loggedInUser.getId();
		this.apiPath = "/users/%d/lists/%d";
	}

	public GetList(User loggedInUser, int listOwnerId, int listId) {
		super(loggedInUser);

		this.listId = listId;
		// Here the owner can differ from the logged-in user, who is still passed to the base
		// class.
		this.listOwnerId = listOwnerId;
		this.apiPath = "/users/%d/lists/%d";
	}

	/**
	 * Returns the relative path for a call to get the list.
	 */
	@Override
	public String getRelativePath() {

		return String.format(Locale.ENGLISH, this.apiPath, this.listOwnerId, this.listId);
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpGet();
	}

	@Override
	public String getRequestData() {
		return "";
	}

	@Override
	public TypeReference<ItemList> getTypeReference() {
		return new TypeReference<ItemList>() {
		};
	}

}
