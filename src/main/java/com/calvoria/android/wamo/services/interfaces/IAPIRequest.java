/*
 * Describes one API call handed to IAPIService. The HTTP method, relative path, headers, body and
 * auth token go in; the parsed response, response headers and ETag come back through the setters.
 * getTypeReference gives Jackson the target type T for the response.
 */
package com.calvoria.android.wamo.services.interfaces;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;

public interface IAPIRequest<T> {
    String getUserAuthToken();

    HttpRequestBase getHttpMethod();

    String getRelativePath();

    String getRequestData() throws IOException;

    Map<String, String> getHeaders();

    boolean isResponseRootElementNeedUnwrapping();

    TypeReference<T> getTypeReference();

    boolean isResponseBodyContainsData();
    
    T getResponse();

    void setResponse(T response) ;
    
    boolean isResponseReady();

    void setResponseHeaders(Header[] headers);

    void setETag(String eTag);
}
