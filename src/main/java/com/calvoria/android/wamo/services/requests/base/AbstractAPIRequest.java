/*
 * Base for the app's API request objects. It holds the logged-in user, the relative path a
 * subclass sets, and the response, headers and ETag that the caller stores back after a call. The
 * response is read and written under the object's own lock, so a request filled on one thread can
 * be polled on another with isResponseReady and getResponse. Each request sends the user's auth
 * token as a header.
 */
package com.calvoria.android.wamo.services.requests.base;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.exceptions.APIException;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public abstract class AbstractAPIRequest<T> implements IAPIRequest<T>, Serializable {
    private static final long serialVersionUID = 1L;

    protected static final String CREATED_RESPONSE_HEADER = "Location";

    protected T response;
    protected Header[] headers;
    protected String eTag;
    /**
     * Empty until a subclass constructor sets it, and getRelativePath returns it as is.
     */
    protected String apiPath = "";
    private APIException error;

    public final User loggedInUser;

    public AbstractAPIRequest(User loggedInUser) {
        this.loggedInUser = loggedInUser;
    }

    @Override
    public String getRelativePath() {
        return apiPath;
    }

    @Override
    public boolean isResponseRootElementNeedUnwrapping() {
        return false;
    }

    public APIException getError() {
        return error;
    }

    @Override
    public T getResponse() {
        // Shares the lock with setResponse and isResponseReady, so a reader sees the value from
        // the last completed set.
        synchronized (this) {
            return this.response;
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map is built on each call, so the token is read fresh each time.
        HashMap<String, String> headers = new HashMap<>();

        headers.put("X-Auth-Token", getUserAuthToken());

        return headers;
    }

    @Override
    public boolean isResponseReady() {
        synchronized (this) {
            return this.getResponse() != null;
        }
    }

    @Override
    public void setResponse(T result) {
        synchronized (this) {
            this.response = result;
        }
    }

    @Override
    public String getUserAuthToken() {
        // Throws NullPointerException if the request was built with a null user.
        return loggedInUser.getAuthToken();
    }

    @Override
    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public String getETag() {
        return this.eTag;
    }

    @Override
    public boolean isResponseBodyContainsData() {
        return true;
    }

    public ObjectMapper getObjectMapper() {
        return new ObjectMapper();
    }

    @Override
    public void setResponseHeaders(Header[] headers) {
        this.headers = headers;
    }

}
