/*
 * Pages through users who follow the logged-in user mutually; that user's id is baked into the
 * path when the request is built.
 */
package com.calvoria.android.wamo.services.requests.people;

import com.calvoria.android.wamo.entities.User;
import java.util.Locale;

public class GetPeopleMutuallyFollowingUser extends AbstractPeopleRequest {

	private static final long serialVersionUID = 1L;

	public GetPeopleMutuallyFollowingUser(User loggedInUser) {
		super(loggedInUser);
		this.apiPath = String.format(Locale.ENGLISH, "/users/%d/mutual_followers",
				loggedInUser.getId());
	}
}
