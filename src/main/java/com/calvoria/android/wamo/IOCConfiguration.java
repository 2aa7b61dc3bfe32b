/*
 * Guice module that maps each service and helper interface to one concrete class. An @Inject field
 * typed by an interface, such as IUserService in WamoApplication, therefore receives the matching
 * implementation.
 */
package com.calvoria.android.wamo;

import android.app.Application;

import com.google.inject.AbstractModule;
import com.calvoria.android.wamo.activities.helpers.ActivityHelper;
import com.calvoria.android.wamo.activities.helpers.CameraHelper;
import com.calvoria.android.wamo.activities.helpers.ViewHelper;
import com.calvoria.android.wamo.activities.helpers.interfaces.IActivityHelper;
import com.calvoria.android.wamo.activities.helpers.interfaces.ICameraHelper;
import com.calvoria.android.wamo.activities.helpers.interfaces.IViewHelper;
import com.calvoria.android.wamo.helpers.ConnectivityHelper;
import com.calvoria.android.wamo.helpers.interfaces.IConnectivityHelper;
import com.calvoria.android.wamo.services.APIService;
import com.calvoria.android.wamo.services.CommentService;
import com.calvoria.android.wamo.services.ItemService;
import com.calvoria.android.wamo.services.ListService;
import com.calvoria.android.wamo.services.NotificationCountService;
import com.calvoria.android.wamo.services.UserService;
import com.calvoria.android.wamo.services.helpers.SSLHelper;
import com.calvoria.android.wamo.services.interfaces.IAPIService;
import com.calvoria.android.wamo.services.interfaces.ICommentService;
import com.calvoria.android.wamo.services.interfaces.IItemService;
import com.calvoria.android.wamo.services.interfaces.IListService;
import com.calvoria.android.wamo.services.interfaces.INotificationCountService;
import com.calvoria.android.wamo.services.interfaces.ISSLHelper;
import com.calvoria.android.wamo.services.interfaces.IUserService;

public class IOCConfiguration extends AbstractModule {

	/**
	 * The Application argument is accepted but neither stored nor used.
	 */
	public IOCConfiguration(Application application) {
	}

	/**
	 * No scope is given here, so Guice builds a fresh implementation for each injection unless
	 * that class declares its own scope. A new service interface needs its line here before it can
	 * be injected.
	 */
	@Override
	protected void configure() {
		bind(IAPIService.class).to(APIService.class);
		bind(IViewHelper.class).to(ViewHelper.class);
		bind(IConnectivityHelper.class).to(ConnectivityHelper.class);
		bind(IUserService.class).to(UserService.class);
		bind(ICameraHelper.class).to(CameraHelper.class);
		bind(IItemService.class).to(ItemService.class);
		bind(IListService.class).to(ListService.class);
		bind(ICommentService.class).to(CommentService.class);
		bind(ISSLHelper.class).to(SSLHelper.class);
		bind(IActivityHelper.class).to(ActivityHelper.class);
        // WamoApplication uses this service for its unseen badge counts.
        bind(INotificationCountService.class).to(NotificationCountService.class);
	}

}
