/*
 * Fetches one page of the lists a user follows with an HTTP GET and an empty body, decoding the
 * reply as an ItemListWithItemIds array.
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

public class GetListsFollowedBy extends
		PageableAPIRequest<ItemListWithItemIds[]> {

	private static final long serialVersionUID = 1L;

	String eTag;
	Date updatedAt;

	public GetListsFollowedBy(User user) {
		// The given user becomes the base class's logged-in user, whose id later fills the path.
		super(user);
		
		this.apiPath = "/users/%d/followed_lists";
	}
	
	@Override
	public String getRelativePath() {
		
		// User 9 gives "/users/9/followed_lists" before paging is added; Locale.ENGLISH keeps the
		// digits ASCII.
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
