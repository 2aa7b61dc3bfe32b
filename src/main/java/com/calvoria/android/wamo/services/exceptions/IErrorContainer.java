/*
 * Exposes an API response code and error messages, with checks by subject and cause. APIException
 * implements it, and its static indicatesError accepts any container.
 */
package com.calvoria.android.wamo.services.exceptions;

import com.calvoria.android.wamo.enums.APIResponseCode;
import com.calvoria.android.wamo.services.APIErrorMessage;

import java.util.List;

public interface IErrorContainer {

	public abstract List<APIErrorMessage> getErrorMessages();

	public abstract APIResponseCode getResponseCode();

	boolean indicatesError(APIErrorMessage.ErrorSubject expectedSubject, APIErrorMessage.ErrorCause expectedCause) ;

	boolean indicatesErrorSubject(APIErrorMessage.ErrorSubject expectedSubject);
}
