/*
 * Sends a rating of an item as a POST whose body holds the rating identifier, and expects no
 * response data. The path is built only from the item itself, so the logged-in user passed to the
 * constructor does not appear in the URL.
 */
package com.calvoria.android.wamo.services.requests.items;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.Rating;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class RateItem extends AbstractAPIRequest<Void> implements IAPIRequest<Void> {

	private static final long serialVersionUID = 1L;

	private Item item;
	private Rating rating;

	public RateItem(User loggedInUser, Item itemToRate, Rating rating) {
		super(loggedInUser);
		this.item = itemToRate;
		this.rating = rating;
		apiPath = "/users/%d/items/%d/rate";
	}

	@Override
	public String getRelativePath() {
		// The first number is item.getUserId() and the second is item.getId(); values 3 and 12
		// give "/users/3/items/12/rate".
		return String.format(Locale.ENGLISH, apiPath, item.getUserId(), item.getId());
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpPost();
	}

	@Override
	public String getRequestData() throws IOException {
		// The identifier is written as a quoted JSON string: identifier X becomes {"rating": "X"}.
		return String.format("{\"rating\": \"%s\"}", rating.getIdentifier());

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
