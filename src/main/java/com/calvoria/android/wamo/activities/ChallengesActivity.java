/*
 * Shows the user's challenges (merged with rewards) on one page and their own rewards on another,
 * with two flipper buttons switching a ViewFlipper between the pages. onCreate wires up the
 * layout, the flipper, the page name and a help overlay whose shown flag lives on the application
 * object. Every onResume checks for a signed-in user, records that challenges were seen, shows a
 * progress bar and then loads on the multi-thread executor. The first load builds both paged
 * adapters and each later load refreshes them. Adapters and count labels are always handed to the
 * views by posting to the UI thread.
 */
package com.calvoria.android.wamo.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.adapters.ChallengesAdapter;
import com.calvoria.android.wamo.activities.adapters.MyRewardsAdapter;
import com.calvoria.android.wamo.activities.adapters.PagedModelSource;
import com.calvoria.android.wamo.activities.adapters.base.RefreshablePageableBaseAdapter;
import com.calvoria.android.wamo.activities.base.BaseActivity;
import com.calvoria.android.wamo.entities.Challenge;
import com.calvoria.android.wamo.entities.MyReward;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IListService;
import com.calvoria.android.wamo.views.FlipperButton;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class ChallengesActivity extends BaseActivity {

    @InjectResource(R.string.challenges)
    private String helpTitle;

    @InjectResource(R.string.challenges_description)
    private String helpDescription;

    @InjectView(R.id.navigationBack)
    private ImageButton backButton;

    private ListView listView;

    private ListView myRewardsView;

    private RefreshablePageableBaseAdapter challengesAdapter;

    private RefreshablePageableBaseAdapter myRewardsAdapter;

    @InjectView(R.id.navigationCreateList)
    private ImageButton navigationCreateList;

    @InjectView(R.id.overlay)
    private LinearLayout overlay;

    @InjectView(R.id.challengesRewardsFlipper)
    private ViewFlipper challengesRewardsFlipper;

    @InjectView(R.id.challengesButton)
    private FlipperButton challengesButton;

    @InjectView(R.id.myRewardsWrapper)
    private View myRewardsWrapper;

    @InjectView(R.id.rewardsButton)
    private FlipperButton rewardsButton;

    @InjectView(R.id.pageNameText)
    private TextView pageNameText;

    @InjectView(R.id.leftCount)
    private TextView leftCount;

    @InjectView(R.id.rightCount)
    private TextView rightCount;

    @InjectView(R.id.challengesList)
    private View challengesWrapper;

    @Inject
    private IListService listService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_challenges);
        navigationCreateList.setVisibility(View.GONE);
        backButton.setVisibility(View.INVISIBLE);
        // Both wrappers hold a ListView with the same android.R.id.list id, so each lookup is
        // scoped to its own wrapper to get two distinct lists.
        listView = (ListView) challengesWrapper.findViewById(android.R.id.list);
        myRewardsView = (ListView) myRewardsWrapper.findViewById(android.R.id.list);

        // init flipper and buttons
        final List<FlipperButton> flipperButtons = Arrays.asList(challengesButton, rewardsButton);
        // The helper is given the flipper and both buttons. Clicking the first button afterwards
        // opens the challenges page at start.
        viewHelper.hookUpFlipperButtons(challengesRewardsFlipper, flipperButtons);
        viewHelper.setPageName(pageNameText, R.string.challenges);

        // show the first one to begin with
        flipperButtons.get(0).performClick();

        // The overlay helper gets a check that reads the application's challenges-overlay flag and
        // an action that sets it to true, so the flag survives beyond this activity instance.
        activityHelper.hookUpHelpOverLay(overlay, helpTitle, helpDescription, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return WamoApplication.instance().isChallengesOverlayShown();
            }
        }, new Callable<Void>() {
            @Override
            public Void call() {
                WamoApplication.instance().setChallengesOverlayShown(true);
                return null;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs before the background load, which reads the current user from the application.
        activityHelper.requireSignedInUser(this);
        WamoApplication.instance().updateLastChallengeSeen();

        activityHelper.showProgressBarOnTop(this);

        // The load and the hideProgressBarOnTop call run on an executor thread, in that order, so
        // the bar is hidden only after getUserAndInitialiseUI returns.
        WamoApplication.getMultiThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                getUserAndInitialiseUI();
                activityHelper.hideProgressBarOnTop(ChallengesActivity.this);
            }
        });
    }

    /**
     * Runs on the executor thread started in onResume. The first call builds both adapters
     * together. Later calls refresh both adapters.
     */
    private void getUserAndInitialiseUI() {
        if(challengesAdapter != null) {
            challengesAdapter.refresh();
        }
        // Only myRewardsAdapter decides between refreshing and building. That works because both
        // adapter fields are assigned together in the else branch.
        if(myRewardsAdapter != null) {
            myRewardsAdapter.refresh();
        } else {
            // load the user's challenges / rewards
            final User user = WamoApplication.instance().getCurrentUser();

            // Each page asks for challenges and rewards with the same page number and returns them
            // as one array, challenges first. For example, 3 challenges and 2 rewards give a
            // 5-element array with the rewards at indices 3 and 4. If the totals are 10 and 4, the
            // source's total becomes 14.
            PagedModelSource<Challenge> challengeSource = new PagedModelSource<Challenge>() {
                @Override
                public Challenge[] call() throws Exception {
                    AtomicInteger challengesTotal = new AtomicInteger(0);
                    AtomicInteger rewardsTotal = new AtomicInteger(0);

                    Challenge[] challenges = listService.getChallenges(user, getPage(), challengesTotal);
                    Challenge[] rewards = listService.getRewards(user, getPage(), rewardsTotal);
                    Challenge[] challengesAndRewards = new Challenge[challenges.length + rewards.length];

                    System.arraycopy(challenges, 0, challengesAndRewards, 0, challenges.length);
                    System.arraycopy(rewards, 0, challengesAndRewards, challenges.length, rewards.length);

                    total.set(challengesTotal.get() + rewardsTotal.get());

                    return challengesAndRewards;
                }
            };

            // Unlike the challenge source, this one makes a single service call per page and
            // copies its total straight into the source.
            PagedModelSource<MyReward> myRewardSource = new PagedModelSource<MyReward>() {
                @Override
                public MyReward[] call() throws Exception {
                    AtomicInteger myRewardsTotal = new AtomicInteger(0);
                    MyReward[] myRewards = listService.getMyRewards(user, getPage(), myRewardsTotal);
                    total.set(myRewardsTotal.get());
                    return myRewards;
                }
            };

            // Both adapters are created on the executor thread. Only their attachment to the list
            // views is posted to the UI thread.
            challengesAdapter = new ChallengesAdapter(challengeSource, viewHelper);
            myRewardsAdapter = new MyRewardsAdapter(myRewardSource, viewHelper);

            // we have to update these text views after we load the adapter (as the total is part of the adapter's model)
            rightCount.post(new Runnable() {
                @Override
                public void run() {
                    // getTotal reads the total the source recorded, so the right label shows
                    // my-rewards and the left label shows challenges plus rewards.
                    rightCount.setText(Integer.toString(myRewardsAdapter.getTotal()));
                    leftCount.setText(Integer.toString(challengesAdapter.getTotal()));
                }
            });

            // These calls only post work. The adapters are attached when the UI handler runs the
            // posted runnables.
            setListAdapter(challengesAdapter);
            setMyRewardsAdapter(myRewardsAdapter);
        }
    }

    /**
     * setAdapter must run on the UI thread, and this method is called from the executor thread, so
     * the call is posted through the application's UI handler.
     */
    private void setListAdapter(final ListAdapter listAdapter) {
        WamoApplication.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                listView.setAdapter(listAdapter);
            }
        });
    }

    /**
     * Works the same way as setListAdapter, but for the my-rewards list.
     */
    private void setMyRewardsAdapter(final ListAdapter listAdapter) {
        WamoApplication.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                myRewardsView.setAdapter(listAdapter);
            }
        });
    }

}
