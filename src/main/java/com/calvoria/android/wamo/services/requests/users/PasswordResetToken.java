package com.calvoria.android.wamo.services.requests.users;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * PasswordResetToken is a request class with minimal state. This is suitable
 * for requests that do not operate on the session's authenticated user (such
 * as requesting a password reset).
 */
public class PasswordResetToken implements IAPIRequest<Void> {

	protected static String API_PATH = "/forgotten_password";

	private String email;

	/**
	 * Only the email address is kept; no user or token is needed.
	 */
	public PasswordResetToken(String email) {
		this.email = email;
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpPost();
	}

	@Override
	public String getRequestData() throws IOException {
		// Escape the address so it cannot break out of the JSON string literal
		String escapedEmail = this.email == null ? null
				: new String(JsonStringEncoder.getInstance().quoteAsString(this.email));
		return String.format("{\"email\": \"%1s\"}", escapedEmail);
	}

	@Override
	public boolean isResponseBodyContainsData() {
		// The reply body is not read, and getResponse always returns null.
		return false;
	}

	@Override
	public String getRelativePath() {
		return API_PATH;
	}

	@Override
	public TypeReference<Void> getTypeReference() {
		return new TypeReference<Void>() {
		};
	}

	@Override
	public boolean isResponseReady() {
		// Always false; no response is ever stored.
		return false;
	}

	@Override
	public void setResponse(Void response) {
	}

	@Override
	public Void getResponse() {
		return null;
	}

	@Override
	public boolean isResponseRootElementNeedUnwrapping() {
		return false;
	}

	@Override
	public String getUserAuthToken() {
		// Returns null, so the request carries no user token.
		return null;
	}

	@Override
	public Map<String, String> getHeaders() {
		// Returns a new empty map on each call, so no extra headers are sent.
		return new HashMap<String, String>();
	}
    
    @Override
    public void setETag(String value) {
    }
    
    @Override
    public void setResponseHeaders(Header[] headers) {
    }
}
