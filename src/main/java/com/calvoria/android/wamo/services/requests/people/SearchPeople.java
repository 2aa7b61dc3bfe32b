/*
 * Pages through users that match a text query. The query is URL-encoded into the path so spaces
 * and symbols survive, and "ann lee" becomes ann+lee.
 */
package com.calvoria.android.wamo.services.requests.people;

import com.calvoria.android.wamo.entities.User;

import java.net.URLEncoder;

public class SearchPeople extends AbstractPeopleRequest {

	private static final long serialVersionUID = 1L;

	public SearchPeople(User loggedInUser, String query) {
		super(loggedInUser);
		this.apiPath = String.format("/users?query=%s",
				URLEncoder.encode(query));
	}
}
