package com.calvoria.android.wamo.services.exceptions.base;

/**
 * Checked base of every service-layer failure. Services declare it on each method, and
 * ViewHelper.handleException tells the subclasses apart.
 */
public abstract class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException() {
    }

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
