/*
 * A ServiceException for an unreachable camera. Its message and Throwable constructors pass their
 * argument straight to ServiceException.
 */
package com.calvoria.android.wamo.services.exceptions;

import com.calvoria.android.wamo.services.exceptions.base.ServiceException;

public class CameraUnreachableException extends ServiceException
{
	private static final long serialVersionUID = 1L;
	public CameraUnreachableException() {
    }

    public CameraUnreachableException(String message) {
        super(message);
    }

    public CameraUnreachableException(Throwable throwable) {
        super(throwable);
    }
}
