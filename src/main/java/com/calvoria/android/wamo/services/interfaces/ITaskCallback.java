/*
 * Receives a BackgroundTask's outcome: onSuccess with the task, or onFailure with the task and its
 * exception.
 */
package com.calvoria.android.wamo.services.interfaces;

import com.calvoria.android.wamo.services.requests.base.BackgroundTask;

public interface ITaskCallback {
	public void onSuccess(BackgroundTask task);
	
	public void onFailure(BackgroundTask task, Exception ex);
}
