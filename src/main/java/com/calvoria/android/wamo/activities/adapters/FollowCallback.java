/*
 * Follows the given user on behalf of the signed-in user through the user service. Any subject
 * that is not a User returns false with no call. A service exception propagates out of call()
 * before the following flag is set.
 */
package com.calvoria.android.wamo.activities.adapters;

import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IUserService;

public class FollowCallback extends ObjectCallback<Object, Boolean> {

    private IUserService userService;

    public FollowCallback(IUserService userService) {

        this.userService = userService;
    }

    @Override
    public Boolean call(Object subject) throws Exception {

        if (!(subject instanceof User)) {
            return false;
        }
        User user = (User) subject;

        this.userService.follow(WamoApplication.instance().getCurrentUser(), user.getId());
        // Set only after follow() returns normally, so the flag never claims a follow that threw.
        user.setCurrentUserFollowing(true);

        return true;
    }
}
