/*
 * Fetches one page of the logged-in user's group lists with an HTTP GET, building the path from
 * that user's id, handing it to the base class for paging, and decoding the reply as an
 * ItemListWithItemIds array.
 */
package com.calvoria.android.wamo.services.requests.lists;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.ItemListWithItemIds;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.requests.base.PageableAPIRequest;

import java.util.Date;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class GetGroupLists extends PageableAPIRequest<ItemListWithItemIds[]> {

	private static final long serialVersionUID = 1L;

	String eTag;
	Date updatedAt;

	public GetGroupLists(User loggedInUser) {
		super(loggedInUser);

		this.apiPath = "/users/%d/lists/group";
	}

	/**
	 * Returns the relative path for a call to get the groups.
	 */
	@Override
	public String getRelativePath() {

		// User 9 gives "/users/9/lists/group" before paging is added; Locale.ENGLISH keeps the id
		// in ASCII digits.
		return addPageToRelativePath(
				String.format(Locale.ENGLISH, this.apiPath, this.loggedInUser.getId()));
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
	public TypeReference<ItemListWithItemIds[]> getTypeReference() {
		return new TypeReference<ItemListWithItemIds[]>() {
		};
	}

}
