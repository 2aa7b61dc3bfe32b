/*
 * Gives service classes one path for sending API requests. handleRequest checks connectivity
 * through the injected helper, fetches an IAPIService from a Guice provider, and maps that
 * service's checked failures onto ServiceException subclasses. Guice sets both fields by field
 * injection, so an instance not built by the injector has null fields.
 */
package com.calvoria.android.wamo.services.base;

import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.calvoria.android.wamo.helpers.interfaces.IConnectivityHelper;
import com.calvoria.android.wamo.services.ActionFailedException;
import com.calvoria.android.wamo.services.exceptions.APIConnectionFailedException;
import com.calvoria.android.wamo.services.exceptions.APIException;
import com.calvoria.android.wamo.services.exceptions.NoInternetException;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.interfaces.IAPIService;

import java.net.SocketException;

public abstract class BaseService {

	@Inject
	protected IConnectivityHelper connectivityHelper;
	
	@Inject
	private Provider<IAPIService> apiServiceProvider;
	
	protected BaseService() {
		
	}
	
	protected boolean isInternetConnectionAvailable() {
		return connectivityHelper.isInternetConnectionProvided();
	}
	
	protected void checkInternetConnectionPresence() throws NoInternetException {
		if (!this.connectivityHelper.isInternetConnectionProvided()) {
			throw new NoInternetException();
		}
	}
	
	 /**
	  * The connectivity check runs first, so no request is attempted while offline. A
	  * SocketException becomes APIConnectionFailedException, and an APIException is logged at
	  * verbose level and wrapped in ActionFailedException. Results come back on apiRequest itself.
	  */
	 protected<T> void handleRequest(IAPIRequest<T> apiRequest) throws ServiceException {
         checkInternetConnectionPresence();
         
         try {
             getApiService().handleRequest(apiRequest);
         } catch (SocketException socketEx) {
         	throw new APIConnectionFailedException();
         } catch (APIException e) {
        	 Log.v("BaseService", "APIException", e);
        	 throw new ActionFailedException(e);
		}
     }
	
	 private IAPIService getApiService() {
 		
		return apiServiceProvider.get();
	}
}
