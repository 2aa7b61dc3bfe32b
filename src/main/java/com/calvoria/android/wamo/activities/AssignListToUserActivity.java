/*
 * Lets the user choose among mutual followers, with users whose ids came in the "list" extra
 * pre-checked, and returns the chosen ids to the caller. onCreate builds a paged source of the
 * current user's mutual followers and a checked-users adapter inside a progress-bar task. The
 * adapter's tick and untick callbacks keep the recommendees set up to date, and the OK button
 * turns that set into the "list" int array result.
 */
package com.calvoria.android.wamo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.adapters.ListCheckedUsersAdapter;
import com.calvoria.android.wamo.activities.adapters.ObjectCallback;
import com.calvoria.android.wamo.activities.adapters.PagedModelSource;
import com.calvoria.android.wamo.activities.base.BaseListViewActivity;
import com.calvoria.android.wamo.entities.User;

import java.util.HashSet;
import java.util.concurrent.Callable;

import roboguice.inject.InjectView;

public class AssignListToUserActivity extends BaseListViewActivity
{
    /**
     * Shared by the setup task, which seeds it, the adapter callbacks and the OK handler. As a
     * set, it keeps one copy of an id however often that user is ticked.
     */
    private HashSet<Integer> recommendees = new HashSet<Integer>();

    @InjectView(R.id.buttonOk)
    protected Button buttonOk;

    @InjectView(R.id.pageNameText)
    protected TextView pageNameText;

    @InjectView(R.id.navigationBack)
    protected ImageButton navigationBack;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_assign_list_to_user);
        viewHelper.setPageName(pageNameText, R.string.add_friends);

        activityHelper.startTaskWithProgressBar(this, new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                int[] checkedIds = getIntent().getExtras().getIntArray("list");

                // A caller that passes no "list" array gets an empty one, so both the seeding loop
                // and the adapter see no pre-checked users.
                if(checkedIds == null)
                {
                    checkedIds = new int[0];
                }

                for(int id : checkedIds)
                {
                    recommendees.add(id);
                }

                final PagedModelSource<User> modelSource = new PagedModelSource<User>()
                                                                {
                                                                    @Override
                                                                    public User[] call() throws Exception
                                                                    {
                                                                        // Each page request asks the user service for the
                                                                        // current user's mutual followers, passing the
                                                                        // source's getPage() and total as they stand at that
                                                                        // call.
                                                                        return userService.getMutualFollowers(WamoApplication.instance().getCurrentUser(), getPage(), total);
                                                                    }
                                                                };

                ObjectCallback<Object, Boolean> onTickCallback = new ObjectCallback<Object, Boolean>()
                {
                    @Override
                    public Boolean call(final Object subject) throws Exception
                    {
                        // Only User subjects are recorded; any other subject returns false and
                        // leaves the set unchanged.
                        if(subject instanceof User == false)
                            return false;

                        recommendees.add(((User)subject).getId());
                        return true;
                    }
                };

                ObjectCallback<Object, Boolean> onUnTickCallback = new ObjectCallback<Object, Boolean>()
                {
                    @Override
                    public Boolean call(final Object subject) throws Exception
                    {
                        // Removing an id that was never added leaves the set as it was.
                        recommendees.remove(((User)subject).getId());
                        return false;
                    }
                };

                ListCheckedUsersAdapter<User> listAdapter = new ListCheckedUsersAdapter<User>(modelSource, viewHelper, checkedIds, onTickCallback, onUnTickCallback, null);
                setListAdapter(listAdapter);

                return null;
            }
        });

        viewHelper.hookUpBackButton(navigationBack, this);

        buttonOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                // For example, with incoming list {3, 7}, ticking user 9 and unticking 3 leaves
                // the set as {7, 9}, and the result array holds those two ids in HashSet order.
                int[] checkedIdsArray = new int[recommendees.size()];
                int counter = 0;

                for (int userId : recommendees)
                {
                    checkedIdsArray[counter++] = userId;
                }

                Intent intent = new Intent().putExtra("list", checkedIdsArray);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
