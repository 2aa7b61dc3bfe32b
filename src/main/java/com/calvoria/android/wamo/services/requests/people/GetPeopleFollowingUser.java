/*
 * Pages through the users who follow a given user; that user's id is fixed into apiPath at
 * construction, so id 5 gives /users/5/followers.
 */
package com.calvoria.android.wamo.services.requests.people;

import com.calvoria.android.wamo.entities.User;
import java.util.Locale;

public class GetPeopleFollowingUser extends AbstractPeopleRequest {

	private static final long serialVersionUID = 1L;

	public GetPeopleFollowingUser(User loggedInUser, User userToGetPeopleFor) {
		super(loggedInUser);
		this.apiPath = String.format(Locale.ENGLISH, "/users/%d/followers",
				userToGetPeopleFor.getId());
	}
}
