/*
 * Reports a failed API call with its response code, an optional cause and a list of error
 * messages. Callers can test those messages by subject and, if they choose, by cause.
 */
package com.calvoria.android.wamo.services.exceptions;

import com.calvoria.android.wamo.enums.APIResponseCode;
import com.calvoria.android.wamo.services.APIErrorMessage;

import java.util.Arrays;
import java.util.List;

public class APIException extends Exception implements IErrorContainer {
	private static final long serialVersionUID = 1L;
	private APIResponseCode returnCode;
    private List<APIErrorMessage> errorMessages;
    /**
     * The cause is kept in its own field and never passed to Exception's constructor, so getCause
     * does not return it.
     */
    private Throwable inner;

    public APIException(APIResponseCode returnCode, Throwable inner, APIErrorMessage... errorMessages) {
        this.returnCode = returnCode;
		this.inner = inner;
    	// Arrays.asList gives a fixed-size list backed by the varargs array. Passing no messages
    	// yields an empty list, and indicatesError then returns false.
    	this.errorMessages = Arrays.asList(errorMessages);
    }

    @Override
    public List<APIErrorMessage> getErrorMessages() {
        return errorMessages;
    }

    @Override
	public APIResponseCode getResponseCode() {
        return returnCode;
    }
    
    public Throwable getInner() {
		return inner;
	}

	// Only the first message with the expected subject is considered
	public static boolean indicatesError(IErrorContainer e, APIErrorMessage.ErrorSubject expectedSubject,
			APIErrorMessage.ErrorCause expectedCause) {
        boolean errorMatches = false;

        for (APIErrorMessage error : e.getErrorMessages()) {
            if (error.subject.equals(expectedSubject)) {
                // A null expected cause matches on subject alone. Example: with messages (A, x)
                // then (A, y), asking for subject A and cause y returns false, because the break
                // after the first A ends the scan.
                if (expectedCause == null || error.cause.equals(expectedCause)) {
                    errorMatches = true;
                }

                break;
            }
        }

        return errorMatches;
    }

    public boolean indicatesError(APIErrorMessage.ErrorSubject expectedSubject,
    		APIErrorMessage.ErrorCause expectedCause) {
        return indicatesError(this, expectedSubject, expectedCause);
    }

    public boolean indicatesErrorSubject(APIErrorMessage.ErrorSubject expectedSubject) {
        return indicatesError(this, expectedSubject, null);
    }
}
