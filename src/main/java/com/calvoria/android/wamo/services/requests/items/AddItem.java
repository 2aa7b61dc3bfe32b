/*
 * Builds the POST request that creates an item for the logged-in user. The constructor serializes
 * the item to JSON and fixes the path at once, so later edits to the Item object never reach the
 * request; getRequestData only wraps the stored JSON.
 */
package com.calvoria.android.wamo.services.requests.items;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class AddItem extends AbstractAPIRequest<Item> implements IAPIRequest<Item>, Serializable{
	
	private static final long serialVersionUID = 1L;
	private String item;
	private String relativePath;

	public AddItem(User loggedInUser, Item itemToAdd) throws IOException{
		super(loggedInUser);
		// Serializing here makes a Jackson failure surface as an IOException from the constructor,
		// before any request exists.
		this.item = getObjectMapper().writeValueAsString(itemToAdd);
		apiPath = "/users/%d/items";
		// Locale.ENGLISH keeps %d in ASCII digits whatever the device locale; user id 7 gives
		// "/users/7/items".
		relativePath = String.format(Locale.ENGLISH, apiPath, loggedInUser.getId());
	}

	@Override
	public String getRelativePath() {
		return relativePath;
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpPost();
	}


	@Override
	public String getRequestData() throws IOException {
		// Stored JSON {"title":"Tea"} is sent as {"item": {"title":"Tea"}}.
		return String.format("{\"item\": %s}", item);
	}

	@Override
	public TypeReference<Item> getTypeReference() {
		return new TypeReference<Item>(){};
	}
}
