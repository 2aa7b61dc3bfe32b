package com.calvoria.android.wamo.activities.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.IUserService;

/**
 * Loads a single User by id in the background for the current application user.
 */
public class UserLoader extends AsyncTaskLoader<User> {
	public static final int loaderUID = 991559999;

	private IUserService userService;
	private int userId;

	public UserLoader(Context context, IUserService userService, int userId) {
		super(context);
		this.userService = userService;
		this.userId = userId;
	}

	// This is where the bulk of our work is done. This function is called in a
	// background thread and should generate a new set of data to be
	// published by the loader.
	@Override
	public User loadInBackground() {
		Log.d("PERFORMANCE", "loadInBackground");
		User user = null;
		try {
			// A ServiceException is logged and swallowed, so the loader delivers null instead of
			// failing.
			user = userService.getUser(WamoApplication.instance()
					.getCurrentUser(), this.userId);
			Log.d("PERFORMANCE", "loadInBackground" + user);
		} catch (ServiceException e) {
			Log.e(getClass().getCanonicalName(),
					"Exception while getting the lists from the service", e);
		}
		Log.d("PERFORMANCE", "loadInBackground-" + user);
		return user;
	}

	@Override
	protected void onStartLoading() {
		Log.d("PERFORMANCE", "onStartLoading");
		// Every start forces a fresh fetch from the service, because no earlier result is kept for
		// reuse.
		forceLoad();
	}

	/**
	 * Handles a request to stop the Loader.
	 */
	@Override
	protected void onStopLoading() {
		Log.d("PERFORMANCE", "onStopLoading");
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}
}
