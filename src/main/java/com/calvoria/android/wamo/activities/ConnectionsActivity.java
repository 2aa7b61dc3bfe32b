/*
 * Shows the current user's two connection lists, the users they follow and the users who follow
 * them, on a two-page flipper switched by two toggle buttons. Every resume calls refreshPeople,
 * which runs one progress-bar task. That task builds each list's paged adapter on first use and
 * refreshes it after that, then writes both totals to the counters. Because this work runs inside
 * the task, setAdapter and setText calls are posted to the UI handler. Both adapters also receive
 * buttonCallback, which reruns the same refresh.
 */
package com.calvoria.android.wamo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.adapters.FollowCallback;
import com.calvoria.android.wamo.activities.adapters.PagedModelSource;
import com.calvoria.android.wamo.activities.adapters.UnfollowCallback;
import com.calvoria.android.wamo.activities.adapters.UsersAdapter;
import com.calvoria.android.wamo.activities.base.BaseActivity;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IUserService;
import com.calvoria.android.wamo.views.FlipperButton;

import java.util.concurrent.Callable;

import roboguice.inject.InjectView;

public class ConnectionsActivity extends BaseActivity {

	@Inject
	private IUserService userService;

	@InjectView(R.id.navigationSearch)
	private View navigationSearch;

	@InjectView(R.id.navigationSettings)
	private View navigationSettings;

	@InjectView(R.id.pageNameText)
	private TextView pageNameText;

	/**
	 * Both lists use the same R.id.list id, so onCreate finds each one inside its own container
	 * instead of injecting it.
	 */
	private ListView followingList;
	private ListView followersList;

	/**
	 * Both adapters stay null until the first refreshPeople creates them and are reused after
	 * that, which is what separates the create branch from the refresh branch.
	 */
	private UsersAdapter<User> followersAdapter;

	private UsersAdapter<User> followingsAdapter;

	@InjectView(R.id.followingFollowersContainer)
	private ViewFlipper followingFollowerFlipper;

	@InjectView(R.id.followingButton)
	private FlipperButton followingButton;

	@InjectView(R.id.followersButton)
	private FlipperButton followersButton;

	@InjectView(R.id.leftContainer)
	private View followingContainer;

	@InjectView(R.id.rightContainer)
	private View followersContainer;

	@InjectView(R.id.leftCount)
	private TextView followingCount;

	@InjectView(R.id.rightCount)
	private TextView followersCount;


	/**
	 * Handed to both adapters; when called, it reloads both lists and both counters.
	 */
	private final Callable<Void> buttonCallback = new Callable<Void>() {
		public Void call() throws Exception {
			refreshPeople();
			return null;
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloading on every resume picks up changes made on other screens; the first resume after
		// onCreate builds the adapters.
		refreshPeople();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_connections);
		// This lookup needs setContentView above to have run first, because the containers are
		// found inside that layout.
		this.followingList = (ListView)this.followingContainer.findViewById(R.id.list);
		this.followersList = (ListView)this.followersContainer.findViewById(R.id.list);
		this.viewHelper.setPageName(this.pageNameText, R.string.connections_title);
		this.followingButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				followingButton.setSelected(true);
				followersButton.setSelected(false);
				// Child 0 is the following page (left container) and child 1 is the followers page
				// (right container).
				followingFollowerFlipper.setDisplayedChild(0);
			}
		});
		this.followersButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				followersButton.setSelected(true);
				followingButton.setSelected(false);
				followingFollowerFlipper.setDisplayedChild(1);
				// Opening the followers page records that followers were seen, then redraws the
				// notification badges.
				WamoApplication.instance().updateLastFollowerSeen();
				notificationHelper.showNotificationBadges();
			}
		});
		// Starts the screen on the following page, with the buttons' selected states set to match.
		this.followingButton.performClick();
		this.navigationSearch.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(ConnectionsActivity.this, ConnectActivity.class);
				startActivity(intent);
			}
		});

		this.navigationSettings.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(ConnectionsActivity.this, PersonActivity.class);
				// The settings button opens PersonActivity for the current user.
				intent.putExtra("user", WamoApplication.instance().getCurrentUser());
				startActivity(intent);
			}
		});
	}

	/**
	 * Both adapters are handled in one task, and the counters are read only after both have loaded
	 * or refreshed, so each total matches its list's latest fetch.
	 */
	private void refreshPeople()
	{
		startTaskWithProgressBar(new Callable<Void>() {
			public Void call() throws Exception {
				if (followingsAdapter == null) {
					followingsAdapter = new UsersAdapter<User>(new PagedModelSource<User> () {
						public User[] call() throws Exception {
							User currentUser = WamoApplication.instance().getCurrentUser();
							// Following page: users the current user follows, with the current
							// user passed both as viewer and as subject.
							return userService.getUsersFollowedBy(currentUser, currentUser, getPage(), total);
						}
					}, viewHelper, new FollowCallback(userService), new UnfollowCallback(userService), buttonCallback, false);
					WamoApplication.getUiHandler().post(new Runnable() {
						public void run() {
							followingList.setAdapter(followingsAdapter);
						}
					});
				}
				else
					followingsAdapter.refresh();

				if (followersAdapter == null) {
					followersAdapter = new UsersAdapter<User>(new PagedModelSource<User> () {
						public User[] call() throws Exception {
							User currentUser = WamoApplication.instance().getCurrentUser();
							// Followers page: users who follow the current user, fetched one page
							// at a time in the same way.
							return userService.getUsersFollowing(currentUser, currentUser, getPage(), total);
						}
					}, viewHelper, new FollowCallback(userService), new UnfollowCallback(userService), buttonCallback, false);
					WamoApplication.getUiHandler().post(new Runnable() {
						public void run() {
							followersList.setAdapter(followersAdapter);
						}
					});
				}
				else
					followersAdapter.refresh();

				updateCounter(followingCount, followingsAdapter.getTotal());
				updateCounter(followersCount, followersAdapter.getTotal());

				return null;
			}
		});
	}

	/**
	 * Called from the refresh task, so the text change is posted to the UI handler; count is
	 * unboxed and must not be null.
	 */
	private void updateCounter(final TextView counterView, final Integer count)
	{
		WamoApplication.getUiHandler().post(new Runnable() { public void run() {	counterView.setText(Integer.toString(count)); }});
	}
}
