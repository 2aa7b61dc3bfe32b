/*
 * Unfollows a user for the current user when called with a User whose getCanUnfollow is true, then
 * clears that user's following flag locally.
 */
package com.calvoria.android.wamo.activities.adapters;

import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IUserService;

public class UnfollowCallback extends ObjectCallback<Object, Boolean> {
	private IUserService userService;

	public UnfollowCallback(IUserService userService) {
		this.userService = userService;
	}

	@Override
	public Boolean call(Object subject) throws Exception {
		if (!((subject) instanceof User)) {
			return false;
		} else if (!((User) subject).getCanUnfollow()) {
			return false;
		} else {
			User user = (User) subject;
			// If the service call throws, the exception propagates and the local flag stays
			// unchanged.
			userService.unfollow(WamoApplication.instance().getCurrentUser(), user.getId());
    		user.setCurrentUserFollowing(false);
    		return false;
		}
	}
}
