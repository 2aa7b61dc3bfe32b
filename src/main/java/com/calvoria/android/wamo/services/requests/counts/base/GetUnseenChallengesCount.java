/*
 * Count of unseen challenges, read from /challenges/count and limited by lastSeen when given.
 */
package com.calvoria.android.wamo.services.requests.counts.base;

import com.calvoria.android.wamo.entities.User;

import java.util.Date;

public class GetUnseenChallengesCount extends GetCount {
	private static final long serialVersionUID = 1L;

	public GetUnseenChallengesCount(User loggedInUser, Date lastSeen) {
		super(loggedInUser, lastSeen);

		apiPath = "/challenges/count";
	}

}
