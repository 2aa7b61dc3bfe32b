/*
 * Runs an IAPIRequest and leaves results on it. BaseService maps the SocketException and
 * APIException it declares.
 */
package com.calvoria.android.wamo.services.interfaces;

import com.calvoria.android.wamo.services.exceptions.APIException;

import java.net.SocketException;

public interface IAPIService {
	<T> void handleRequest(IAPIRequest<T> apiRequest) throws SocketException, APIException;
}
