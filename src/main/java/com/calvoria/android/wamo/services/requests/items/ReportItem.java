/*
 * Reports an item with an empty-bodied POST and expects no response data. The path is built from
 * the owner id and item id given to the constructor, not from the logged-in user, which only goes
 * to the base class.
 */
package com.calvoria.android.wamo.services.requests.items;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.util.Date;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class ReportItem extends AbstractAPIRequest<Void> implements IAPIRequest<Void> {

	private static final long serialVersionUID = 1L;

	Date updatedAt;
	String eTag;
	private int itemId;
	private int itemOwnerId;

	public ReportItem(User loggedInUser, int itemOwnerId, int itemId) {
		super(loggedInUser);
		this.itemId = itemId;
		this.itemOwnerId = itemOwnerId;
		apiPath = "/users/%d/items/%d/report";
	}

	@Override
	public String getRelativePath() {
		// Owner 3 and item 12 give "/users/3/items/12/report"; the ints stored at construction are
		// formatted on each call.
		return String.format(Locale.ENGLISH, apiPath, itemOwnerId, itemId);
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpPost();
	}

	@Override
	public String getRequestData() {
		// The report carries no payload, so the body is empty.
		return "";
	}

	@Override
	public TypeReference<Void> getTypeReference() {
		return new TypeReference<Void>() {
		};
	}

	@Override
	public boolean isResponseBodyContainsData() {
		// false marks the response as having no body to parse.
		return false;
	}

}
