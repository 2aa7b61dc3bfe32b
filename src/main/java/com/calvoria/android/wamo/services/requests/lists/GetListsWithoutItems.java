/*
 * Fetches one page of a given user's lists with an HTTP GET and decodes them as
 * ItemListWithoutItems. It hits the same lists path as GetLists but appends no type parameter, and
 * the owner may be someone other than the logged-in user.
 */
package com.calvoria.android.wamo.services.requests.lists;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.ItemListWithoutItems;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.requests.base.PageableAPIRequest;

import java.util.Date;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class GetListsWithoutItems extends
		PageableAPIRequest<ItemListWithoutItems[]> {

	private static final long serialVersionUID = 1L;

	String eTag;
	Date updatedAt;

	private final User listOwner;

	public GetListsWithoutItems(User loggedInUser, User listOwner) {
		super(loggedInUser);

		this.listOwner = listOwner;
		this.apiPath = "/users/%d/lists";
	}

	/**
	 * Returns the relative path for a call to get the lists.
	 */
	@Override
	public String getRelativePath() {

		// Owner 9 gives "/users/9/lists" before the base class adds paging.
		return addPageToRelativePath(
				String.format(Locale.ENGLISH, this.apiPath, listOwner.getId()));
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
	public TypeReference<ItemListWithoutItems[]> getTypeReference() {
		return new TypeReference<ItemListWithoutItems[]>() {
		};
	}

}
