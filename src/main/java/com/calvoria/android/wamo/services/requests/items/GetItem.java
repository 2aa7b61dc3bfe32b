/*
 * Loads one item of the logged-in user with a GET and parses the response into an Item. The item
 * id is fixed at construction, while the path is formatted on each getRelativePath call.
 * UpdateItem inherits this path and id.
 */
package com.calvoria.android.wamo.services.requests.items;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class GetItem extends AbstractAPIRequest<Item> implements IAPIRequest<Item>{

	private static final long serialVersionUID = 1L;

	private final int itemId;

	Date updatedAt;
	String eTag;

	public GetItem(User loggedInUser, int itemId) {
		super(loggedInUser);
		this.itemId = itemId;
		// UpdateItem inherits this template for its PATCH, so changing it moves both requests.
		apiPath = "/users/%d/items/%d";
	}

	@Override
	public String getRelativePath() {
		// User 7 and item 12 give "/users/7/items/12".
		return String.format(Locale.ENGLISH, apiPath,loggedInUser.getId(), itemId);
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpGet();
	}

	@Override
	public String getRequestData() throws IOException {
		return "";
	}

	@Override
	public TypeReference<Item> getTypeReference() {
		// The anonymous subclass lets Jackson see the Item type at runtime despite generic
		// erasure.
		return new TypeReference<Item>() {};
	}
}
