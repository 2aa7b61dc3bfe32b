/*
 * Wraps another IErrorContainer, such as the APIException that BackgroundApiService catches, so it
 * can be thrown as a ServiceException; every query is forwarded to the wrapped object.
 */
package com.calvoria.android.wamo.services;

import com.calvoria.android.wamo.enums.APIResponseCode;
import com.calvoria.android.wamo.services.APIErrorMessage.ErrorCause;
import com.calvoria.android.wamo.services.APIErrorMessage.ErrorSubject;
import com.calvoria.android.wamo.services.exceptions.IErrorContainer;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;

import java.util.List;

public class ActionFailedException extends ServiceException implements IErrorContainer {

	private static final long serialVersionUID = 1L;

	private IErrorContainer apiException;

	public ActionFailedException(IErrorContainer apiException) {
		this.apiException = apiException;
	}
	
	@Override
	public List<APIErrorMessage> getErrorMessages() {
		return apiException.getErrorMessages();
	}

	@Override
	public boolean indicatesError(ErrorSubject subject, ErrorCause cause) {
		return apiException.indicatesError(subject, cause);
	}
	
	/**
	 * Forwards to indicatesError with a null cause, leaving it to the wrapped container to decide
	 * what a null cause means.
	 */
	@Override
	public boolean indicatesErrorSubject(ErrorSubject subject) {
		return apiException.indicatesError(subject, null);
	}

	@Override
	public APIResponseCode getResponseCode() {
		return apiException.getResponseCode();
	}

}
