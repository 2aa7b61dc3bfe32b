/*
 * A ServiceException that BaseService throws when the API call raises a SocketException.
 */
package com.calvoria.android.wamo.services.exceptions;

import com.calvoria.android.wamo.services.exceptions.base.ServiceException;

public class APIConnectionFailedException extends ServiceException
{
	private static final long serialVersionUID = 1L;
}
