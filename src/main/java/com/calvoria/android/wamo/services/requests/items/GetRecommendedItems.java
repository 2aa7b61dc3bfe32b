/*
 * Fetches, page by page, the logged-in user's recommended items as a RecommendedItem array.
 * getRelativePath formats the user id into the path and passes it to
 * PageableAPIRequest.addPageToRelativePath; the GET carries no body.
 */
package com.calvoria.android.wamo.services.requests.items;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.RecommendedItem;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.PageableAPIRequest;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class GetRecommendedItems extends PageableAPIRequest<RecommendedItem[]>
		implements IAPIRequest<RecommendedItem[]> {

	private static final long serialVersionUID = 1L;

	Date updatedAt;
	String eTag;

	public GetRecommendedItems(User loggedInUser) {
		super(loggedInUser);
		apiPath = "/users/%d/recommended_items";
	}

	@Override
	public String getRelativePath() {

		// User 7 gives "/users/7/recommended_items" before the page part is added.
		return addPageToRelativePath(String.format(Locale.ENGLISH, apiPath, loggedInUser.getId()));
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
	public TypeReference<RecommendedItem[]> getTypeReference() {
		// Capturing the array type lets Jackson parse a JSON array straight into
		// RecommendedItem[].
		return new TypeReference<RecommendedItem[]>() {
		};
	}

}
