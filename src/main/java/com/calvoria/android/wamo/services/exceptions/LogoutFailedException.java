/*
 * Stores an optional message in a private field and overrides getMessage to return it, giving null
 * after the no-argument constructor. UserNotSignedInException extends it.
 */
package com.calvoria.android.wamo.services.exceptions;

import com.calvoria.android.wamo.services.exceptions.base.ServiceException;

public class LogoutFailedException extends ServiceException
{
	private static final long serialVersionUID = 1L;
	private String message = null;

    public LogoutFailedException() {
    }

    public LogoutFailedException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}
