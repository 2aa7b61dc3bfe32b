/*
 * Pages through the users whom a given user follows, reusing the parent's setup and then replacing
 * its path.
 */
package com.calvoria.android.wamo.services.requests.people;

import com.calvoria.android.wamo.entities.User;
import java.util.Locale;

public class GetPeopleFollowedByUser extends GetPeopleFollowingUser {

	private static final long serialVersionUID = 1L;

	public GetPeopleFollowedByUser(User loggedInUser, User userToGetPeopleFor) {
		super(loggedInUser, userToGetPeopleFor);
		// This runs after the parent constructor has set the followers path, so this assignment is
		// the one that stays.
		this.apiPath = String.format(Locale.ENGLISH, "/users/%d/following",
				userToGetPeopleFor.getId());
	}
}
