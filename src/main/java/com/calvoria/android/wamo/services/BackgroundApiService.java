/*
 * Android service that runs queued background API tasks one at a time on the single-thread
 * executor, keeping the queue in a file when that file can be opened. Intents add tasks or prompt
 * the queue to run; executeNext peeks at the head and passes its request to IAPIService, then
 * onSuccess or onFailure removes that head, clears the running flag and starts the next task. The
 * running flag is the only guard against two tasks running at once, so each path that ends a task
 * must clear it.
 */
package com.calvoria.android.wamo.services;

import android.content.Intent;
import android.os.Binder;
import android.util.Log;

import com.google.inject.Inject;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.helpers.interfaces.IViewHelper;
import com.calvoria.android.wamo.helpers.interfaces.IConnectivityHelper;
import com.calvoria.android.wamo.services.exceptions.APIConnectionFailedException;
import com.calvoria.android.wamo.services.exceptions.APIException;
import com.calvoria.android.wamo.services.interfaces.IAPIService;
import com.calvoria.android.wamo.services.interfaces.ITaskCallback;
import com.calvoria.android.wamo.services.requests.base.BackgroundTask;
import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.InMemoryObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.SerializedConverter;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;

import roboguice.service.RoboService;

public class BackgroundApiService extends RoboService implements ITaskCallback {
	
	private static final String QUEUE_FILE = "persistent_queue";
	
	@Inject
	private IAPIService apiService;
	
	@Inject protected IConnectivityHelper connectivityHelper;
	
	@Inject private IViewHelper viewHelper;
	
	private ObjectQueue<BackgroundTask> queue;
	
	/**
	 * True while a task is in flight; executeNext sets it with compareAndSet, and it is cleared
	 * when a task ends or the queue turns out to be empty.
	 */
	private AtomicBoolean running = new AtomicBoolean(false);

	public enum Commands {START, NEW_TASK, STOP, INTERNET_AVAILABLE};

	private final BackgroundApiServiceBinder binder = new BackgroundApiServiceBinder();

	private final String TAG = getClass().getName();

	@Override
	public void onCreate() {
		super.onCreate();
		File file = new File(this.getApplicationContext().getFilesDir()
				+ File.separator + QUEUE_FILE);
		try {
			queue = new FileObjectQueue<BackgroundTask>(file,
					new SerializedConverter<BackgroundTask>());
		} catch (IOException e) {
			// If the file cannot be opened, the queue lives in memory and its tasks are lost when
			// the process ends.
			queue = new InMemoryObjectQueue<BackgroundTask>();
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or one without extras, is treated as START, which covers a sticky restart
		// after the process was killed.
		Commands command = intent == null || intent.getExtras() == null ? Commands.START
				: (Commands) intent.getSerializableExtra("command");
		Log.i(TAG, "Got intent with command: " + command);
		switch (command) {
		// STOP only returns; it neither runs a task nor stops the service.
		case STOP:
			return START_STICKY;
		case NEW_TASK:
			BackgroundTask task = (BackgroundTask) intent.getExtras()
					.getSerializable("task");
			Log.i(TAG, "Got intent with task: " + task);
			if (task != null) {
				// No break follows, so a new task falls through to executeNext and starts at once
				// if nothing else is running.
				queue.add(task);
			}
		case INTERNET_AVAILABLE:
		case START:
			this.executeNext();
		}
		return START_STICKY; // the service is restarted automatically if it gets killed
	}

	private void executeNext() {
		if (!connectivityHelper.isInternetConnectionProvided()) {
			Log.i(TAG, "No internet is available");
		} else {
			Log.i(TAG, "Trying to execute next task");
			// Only one caller can change the flag from false to true, so a second trigger while a
			// task runs just logs and returns, and the queue moves on in that task's callback.
			if (!running.compareAndSet(false, true)) {
				Log.i(TAG, "Previous task still running.");
			} else {
				// peek returns the head of this queue, or null if this queue is empty.
				final BackgroundTask task = queue.peek();
				Log.i(TAG, "Next task is: " + task);
				// The head is peeked at but not removed, so it stays queued until onSuccess or
				// onFailure removes it.
				if (task != null) {
					// Execute in background on a single worker thread
					WamoApplication.getSingleThreadExecutor().execute(new Runnable() {
						@Override
						public void run() {
							try {
									try {
										apiService.handleRequest(task.getRequest());
									} catch (SocketException e) {
										// Connection problems and API errors are rethrown as their
										// own exception types, and the outer catch passes either
										// one to onFailure.
										throw new APIConnectionFailedException();
									} catch (APIException e) {
										throw new ActionFailedException(e);
									}
	
								onSuccess(task);
							} catch (Exception e) {
								e.printStackTrace();
								onFailure(task, e);
							}
						}
					});
				} else {
					// With nothing queued, the flag is cleared so that the next NEW_TASK can
					// start.
					running.set(false);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		if (queue instanceof FileObjectQueue) {
			((FileObjectQueue<BackgroundTask>) queue).close();
		}
		super.onDestroy();
	}

	@Override
	public BackgroundApiServiceBinder onBind(Intent intent) {
		// Return the instance
		return binder;
	}

	@Override
	public void onSuccess(BackgroundTask task) {
		Log.i(TAG, "Received successful callback from: " + task);
		viewHelper.showMessage(task.getSuccessfulMessage(), false);
		// remove drops the head, which is this task because only one runs at a time and it was
		// peeked at, not removed.
		queue.remove();
		// The flag must be cleared before executeNext, or its compareAndSet would fail and the
		// queue would stall.
		running.set(false);
		executeNext();
	}

	@Override
	public void onFailure(BackgroundTask task, Exception e) {
		Log.i(TAG, "Received failed callback from: " + task);
		// tell the user
		viewHelper.showMessage(task.getFailedMessage(), false);
		viewHelper.handleException(e);
		// remove from queue so that we can try the next task
		queue.remove();
		running.set(false);
		executeNext();
		// Stops only with nothing left to run, so no queued task is cut off.
		if (queue.size() == 0) {
			stopSelf();
		}
	}

	/**
	 * Lets a bound client reach this service instance directly.
	 */
	public class BackgroundApiServiceBinder extends Binder {
		public BackgroundApiService getService() {
			return BackgroundApiService.this;

		}
	}
}
