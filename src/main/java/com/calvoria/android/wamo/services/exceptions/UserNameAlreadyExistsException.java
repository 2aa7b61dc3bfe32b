/*
 * Carries no data beyond ServiceException, so handlers distinguish it purely by type.
 */
package com.calvoria.android.wamo.services.exceptions;

import com.calvoria.android.wamo.services.exceptions.base.ServiceException;

public class UserNameAlreadyExistsException extends ServiceException
{
	private static final long serialVersionUID = 1L;
}
