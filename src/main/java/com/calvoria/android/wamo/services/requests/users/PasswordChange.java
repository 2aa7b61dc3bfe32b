/*
 * Completes a PIN-based password change by POSTing the PIN and the new password to a fixed path,
 * without a logged-in user or auth token, and keeps the parsed login response it is handed. It
 * implements IAPIRequest directly, so each hook is written out here with a fixed value: no
 * headers, no auth token, no root unwrapping, and ETag and response headers are discarded.
 */
package com.calvoria.android.wamo.services.requests.users;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.services.APILoginResponseWithToken;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * PasswordChange is a request class with minimal state. This is suitable for
 * requests that do not operate on the session's authenticated user.
 */
public class PasswordChange implements IAPIRequest<APILoginResponseWithToken> {

	private static final String API_PATH = "/change_password";
	/**
	 * Null until setResponse is called by whatever runs the request; getResponse simply hands it
	 * back.
	 */
	private APILoginResponseWithToken response;
	private final String pin;
	private final String password;
	private final String passwordConfirmation;

	public PasswordChange(String pin, String password,
			String passwordConfirmation) {
		this.pin = pin;
		this.password = password;
		this.passwordConfirmation = passwordConfirmation;
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpPost();
	}

	@Override
	public String getRequestData() throws IOException {
		// Each value is escaped first, so quotes or backslashes inside it stay within its JSON
		// string. The %1s slots take the arguments in order: pin, password, confirmation.
		return String
				.format("{\"pin_code\": \"%1s\", \"password\": \"%1s\", \"password_confirmation\": \"%1s\"}",
						escape(this.pin), escape(this.password), escape(this.passwordConfirmation));
	}

	// Escapes a value for use inside a JSON string literal; null stays null.
	private static String escape(String value) {
		return value == null ? null : new String(JsonStringEncoder.getInstance().quoteAsString(value));
	}

	@Override
	public boolean isResponseBodyContainsData() {
		return true;
	}

	@Override
	public String getRelativePath() {
		return API_PATH;
	}

	@Override
	public TypeReference<APILoginResponseWithToken> getTypeReference() {
		return new TypeReference<APILoginResponseWithToken>() {};
	}

	@Override
	public boolean isResponseReady() {
		// Always reports false; this class keeps no flag of its own for a ready response.
		return false;
	}

	@Override
	public void setResponse(APILoginResponseWithToken response) {
		this.response = response;
	}

	@Override
	public APILoginResponseWithToken getResponse() {
		return response;
	}

	@Override
	public boolean isResponseRootElementNeedUnwrapping() {
		return false;
	}

	@Override
	public String getUserAuthToken() {
		// There is no logged-in user here to take a token from, so none is supplied.
		return null;
	}

	@Override
	public Map<String, String> getHeaders() {
		// A fresh empty map on each call, so the request carries no extra headers.
		return new HashMap<String, String>();
	}
       
    @Override
    public void setETag(String value) {
    }

	@Override
	public void setResponseHeaders(Header[] headers) {
	}
}
