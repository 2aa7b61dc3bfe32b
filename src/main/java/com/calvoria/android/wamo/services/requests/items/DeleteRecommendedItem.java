/*
 * Removes an entry from the logged-in user's recommended items with an empty-bodied DELETE and
 * expects no response data. Unlike DeleteItem, the second number in the path is the value of
 * RecommendedItem.getRecommendId, not an item id.
 */
package com.calvoria.android.wamo.services.requests.items;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.RecommendedItem;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;

public class DeleteRecommendedItem extends AbstractAPIRequest<Void> implements IAPIRequest<Void>{

	private static final long serialVersionUID = 1L;
	private final RecommendedItem itemToDelete;

	public DeleteRecommendedItem(User loggedInUser, RecommendedItem itemToDelete) {
		super(loggedInUser);
		this.itemToDelete = itemToDelete;
		apiPath = "/users/%d/recommended_items/%d";
	}

	@Override
	public String getRelativePath() {
		// User 7 and recommendation id 40 give "/users/7/recommended_items/40".
		return String.format(Locale.ENGLISH, apiPath, loggedInUser.getId(),itemToDelete.getRecommendId());
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpDelete();
	}

	@Override
	public String getRequestData() throws IOException {
		// DELETE carries no body, so an empty string is sent.
		return "";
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
