package com.calvoria.android.wamo.activities;

import android.os.Bundle;
import android.view.View;

import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.adapters.FollowCallback;
import com.calvoria.android.wamo.activities.adapters.PagedModelSource;
import com.calvoria.android.wamo.activities.adapters.UnfollowCallback;
import com.calvoria.android.wamo.activities.adapters.UsersAdapter;
import com.calvoria.android.wamo.activities.base.GenericListsActivity;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.RequestCodes;

/**
 * Shows either a list of a user's followers or people they are following
 * depending on 'command' which is passed in the intent.
 */
public class FollowingFollowersActivity extends GenericListsActivity
{
    /**
     * Lists either the users a given user follows or the users following them, chosen by the
     * "command" extra.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // hide the bottom button
        bottomButton.setVisibility(View.GONE);

        // get the user required
        final User user = (User) getIntent().getSerializableExtra("user");
        // The model source below captures this user, so the screen cannot run without one.
        if(user == null)
        {   // invalid user
            // Returning after finish() matters, because finish() does not stop onCreate.
            finish();
            return;
        }

        // this anonymous subclass will implement how to load the next page of data
        final PagedModelSource<User> modelSource;
        // A missing "command" extra reads as 0 and falls to the default branch.
        switch(getIntent().getIntExtra("command",0))
        {
            case RequestCodes.SHOW_FOLLOWING: // users followed by the given user
                viewHelper.setPageName(pageNameText, R.string.following);
                modelSource = new PagedModelSource<User>()
                {
                    @Override
                    public User[] call() throws Exception
                    {
                        // getPage() is read on every call, so each load asks for the page the
                        // source is currently on.
                        return userService.getUsersFollowedBy(WamoApplication.instance().getCurrentUser(), user, getPage(), total);
                    }
                };
                break;

            case RequestCodes.SHOW_FOLLOWERS: // users following the given user
                viewHelper.setPageName(pageNameText, R.string.followed);
                modelSource = new PagedModelSource<User>()
                {
                    @Override
                    public User[] call() throws Exception
                    {
                        return userService.getUsersFollowing(WamoApplication.instance().getCurrentUser(), user, getPage(), total);
                    }
                };
                break;

            default: // invalid command
                finish();
                return;
        }

        // hook up a new adapter which takes the model source defined above
        listAdapter = new UsersAdapter<>(modelSource, viewHelper, new FollowCallback(userService), new UnfollowCallback(userService), null, false);
        setListAdapter(listAdapter);
    }
}
