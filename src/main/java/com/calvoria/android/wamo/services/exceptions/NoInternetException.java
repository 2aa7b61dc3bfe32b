/*
 * BaseService throws this when the connectivity helper reports no internet connection.
 */
package com.calvoria.android.wamo.services.exceptions;

import com.calvoria.android.wamo.services.exceptions.base.ServiceException;

public class NoInternetException extends ServiceException
{
	private static final long serialVersionUID = 1L;
}
