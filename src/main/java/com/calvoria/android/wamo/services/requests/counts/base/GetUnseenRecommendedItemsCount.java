/*
 * Count of unseen recommended items for the logged-in user, whose id goes into the path, e.g. user
 * 7 gives /users/7/recommended_items/count.
 */
package com.calvoria.android.wamo.services.requests.counts.base;

import com.calvoria.android.wamo.entities.User;

import java.util.Date;
import java.util.Locale;

public class GetUnseenRecommendedItemsCount extends GetCount {
	private static final long serialVersionUID = 1L;

	public GetUnseenRecommendedItemsCount(User loggedInUser, Date lastSeen) {
		super(loggedInUser, lastSeen);

		apiPath = String.format(Locale.ENGLISH, "/users/%d/recommended_items/count", loggedInUser.getId());
	}

}
