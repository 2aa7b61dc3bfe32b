/*
 * A ServiceException that keeps its message in its own field and returns it from getMessage. The
 * no-argument constructor therefore leaves getMessage returning null.
 */
package com.calvoria.android.wamo.services.exceptions;

import com.calvoria.android.wamo.services.exceptions.base.ServiceException;

public class LoginFailedException extends ServiceException
{
	private static final long serialVersionUID = 1L;
	private String message = null;

    public LoginFailedException() {
    }

    public LoginFailedException(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }
}
