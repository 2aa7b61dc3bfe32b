/*
 * Count of unseen prizes from /prizes/count, filtered by lastSeen when not null.
 */
package com.calvoria.android.wamo.services.requests.counts.base;

import com.calvoria.android.wamo.entities.User;

import java.util.Date;

public class GetUnseenMyRewardsCount extends GetCount {
	private static final long serialVersionUID = 1L;

	public GetUnseenMyRewardsCount(User loggedInUser, Date lastSeen) {
		super(loggedInUser, lastSeen);

		apiPath = "/prizes/count";
	}

}
