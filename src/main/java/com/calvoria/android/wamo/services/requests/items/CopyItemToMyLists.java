/*
 * Copies an item into several of the logged-in user's lists with a POST whose body names the
 * target list ids. The path is formatted on every getRelativePath call from the stored item, and
 * the response is flagged as carrying no data.
 */
package com.calvoria.android.wamo.services.requests.items;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class CopyItemToMyLists extends AbstractAPIRequest<Void> implements IAPIRequest<Void>{

	private static final long serialVersionUID = 1L;
	private final Item itemToCopy;
	private final Integer[] listIds;
	public CopyItemToMyLists(User loggedInUser, Item itemToCopy, Integer[] listIds) {
		super(loggedInUser);
		// The item and the array are kept by reference, so changes made to them before the request
		// runs show up in the path or the body.
		this.itemToCopy = itemToCopy;
		this.listIds = listIds;
		apiPath = "/users/%d/items/%d/copy_to_my_lists";
	}

	@Override
	public String getRelativePath() {
		// User 7 and item 12 give "/users/7/items/12/copy_to_my_lists".
		return String.format(Locale.ENGLISH, apiPath, loggedInUser.getId(), itemToCopy.getId() );
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpPost();
	}

	@Override
	public String getRequestData() throws IOException {
		// List ids {3, 5} serialize to {"list_ids": [3,5]}; an empty array gives {"list_ids": []}.
		return String.format("{\"list_ids\": %s}",getObjectMapper().writeValueAsString(listIds));
	}

	@Override
	public TypeReference<Void> getTypeReference() {
		return new TypeReference<Void>(){};
	}

	@Override
	public boolean isResponseBodyContainsData() {
		return false;
	}

}
