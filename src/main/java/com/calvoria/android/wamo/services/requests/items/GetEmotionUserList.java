/*
 * Fetches, page by page, the users who gave an item a given rating, parsed as a User array. The
 * path joins the user id, the item id and the rating's counter name.
 * PageableAPIRequest.addPageToRelativePath then adds the page part.
 */
package com.calvoria.android.wamo.services.requests.items;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.Rating;
import com.calvoria.android.wamo.services.requests.base.PageableAPIRequest;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import java.util.Locale;

public class GetEmotionUserList extends PageableAPIRequest<User[]>  {

	private static final long serialVersionUID = 1L;

	private final Item item;
	private final Rating rating;

	public GetEmotionUserList(User loggedInUser, Item item,Rating rating) {
		super(loggedInUser);
		this.item = item;
		this.rating = rating;
		apiPath = "/users/%d/items/%d/%s";
	}

	@Override
	public String getRelativePath() {
		
		// For user 7 and item 12 the base path is "/users/7/items/12/" followed by the rating's
		// counter name, and paging is added after that.
		return addPageToRelativePath(String.format(Locale.ENGLISH, apiPath, loggedInUser.getId(), item.getId(),rating.getRatingCounterName()));
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpGet();
	}

	@Override
	public String getRequestData() {
		// A GET sends no body.
		return "";
	}

	@Override
	public TypeReference<User[]> getTypeReference() {
		return new TypeReference<User[]>(){};
	}


}
