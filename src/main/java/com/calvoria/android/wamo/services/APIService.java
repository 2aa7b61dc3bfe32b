/*
 * Sends one JSON request described by an IAPIRequest over HTTPS and writes the outcome back into
 * that request object: response headers, page total, ETag and the deserialized response.
 * handleRequest wraps sendAPIRequest in a FutureTask, and taskExecutor runs it on the
 * application's multi-thread executor, blocks for it and unwraps any failure so callers see the
 * original APIException or SocketException. HTTP error statuses, timeouts and parsing failures all
 * end up as an APIException carrying APIErrorMessage entries, built by getResponseErrors or
 * handleException. The timeout parameters and the HTTP context are static and shared by every
 * request.
 */
package com.calvoria.android.wamo.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.enums.APIResponseCode;
import com.calvoria.android.wamo.services.APIErrorMessage.ErrorCause;
import com.calvoria.android.wamo.services.APIErrorMessage.ErrorSubject;
import com.calvoria.android.wamo.services.exceptions.APIException;
import com.calvoria.android.wamo.services.helpers.SSLHelper;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.interfaces.IAPIService;
import com.calvoria.android.wamo.services.requests.base.PageableAPIRequest;

import java.io.IOException;
import java.io.Serializable;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Handles the connection to the API
 */
public class APIService implements IAPIService, Serializable {

  /**
   * In milliseconds, so 15000 allows 15 seconds to connect and 15 seconds between reads.
   */
  private static final int CONNECTION_AND_SOCKET_TIMEOUT = 15000;
  private static final long serialVersionUID = 1L;
  private static final BasicHttpContext httpContext = new BasicHttpContext();
  private static final HttpParams httpParameters = new BasicHttpParams();

  static {
    // Applies to every client built in sendAPIRequest, because each DefaultHttpClient is created
    // from these parameters.
    HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_AND_SOCKET_TIMEOUT);
    HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_AND_SOCKET_TIMEOUT);
  }

  @Inject
  public APIService() {

  }

  /**
   * Builds a fresh mapper on each call, so the UNWRAP_ROOT_VALUE setting chosen for one response
   * never carries over to another; unknown JSON properties are ignored rather than failing.
   */
  public static ObjectMapper getObjectmapper() {
    ObjectMapper objectMapper = new ObjectMapper();
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    return objectMapper;
  }

  /**
   * Turns the errors map of a parsed error body into one message per key, with the subject looked
   * up from the key and the cause left UNKNOWN; for example {"email": ["has already been taken"]}
   * yields EMAIL_ADDRESS with the entry kept for its texts. A null response or a null map gives an
   * empty array.
   */
  private APIErrorMessage[] getResponseErrors(APIResponse responseObject) {
    APIErrorMessage[] errorMessages;
    if (responseObject == null) {
      errorMessages = new APIErrorMessage[0];
    } else {
      ArrayList<APIErrorMessage> errorList = new ArrayList<APIErrorMessage>();
      if (responseObject.getErrors() != null) {
        for (Entry<String, ArrayList<String>> anErrorSet : responseObject.getErrors().entrySet()) {
          ErrorSubject aSubject = ErrorSubject.fromString(anErrorSet.getKey());
          errorList.add(new APIErrorMessage(aSubject, ErrorCause.UNKNOWN, anErrorSet));
        }
      }
      errorMessages = errorList.toArray(new APIErrorMessage[errorList.size()]);
    }
    return errorMessages;
  }

  /**
   * Runs the exchange in five steps and reports every failure by throwing; the missing-endpoint
   * check sits outside the try, so it escapes as a plain RuntimeException instead of passing
   * through handleException.
   */
  private synchronized <T> void sendAPIRequest(final IAPIRequest<T> classContainingResponseObject) throws APIException, IOException {
    if (WamoApplication.instance().getBaseServiceUrl() == null) {
      throw new RuntimeException("No API end-point is provided");
    }
    HttpResponse httpResponse = null;
    DefaultHttpClient updateClient = null;
    try {
      // 1. Build up the HttpMethod
      // =============================================================================
      HttpRequestBase callToServiceHttpMethod = classContainingResponseObject.getHttpMethod();
      // => set URI to point to API
      final URI typeSpecificURI = new URI(WamoApplication.instance().getBaseServiceUrl() + classContainingResponseObject.getRelativePath());
      // The URI is the base URL and the relative path joined as they are; if they do not form a
      // valid URI, the exception reaches handleException and becomes an UNKNOWN APIException.
      callToServiceHttpMethod.setURI(typeSpecificURI);
      // => set request headers
      callToServiceHttpMethod.setHeader("Accept", "application/json");
      // More headers?
      Map<String, String> additionalHeaders = classContainingResponseObject.getHeaders();
      // Request-specific headers are applied after Accept, and setHeader replaces an existing
      // value, so a request can override Accept.
      if (additionalHeaders != null && additionalHeaders.isEmpty() == false) {
        for (Entry<String, String> anEntry : additionalHeaders.entrySet()) {
          callToServiceHttpMethod.setHeader(anEntry.getKey(), anEntry.getValue());
        }
      }
      // => Add more parameters depending on Get, Post, DELETE etc...
      if (callToServiceHttpMethod instanceof HttpEntityEnclosingRequestBase) {
        // Only entity-enclosing methods such as POST and PUT get a body, which is the request's
        // data sent as UTF-8 JSON.
        callToServiceHttpMethod.setHeader("Content-type", "application/json");
        ((HttpEntityEnclosingRequestBase) callToServiceHttpMethod).setEntity(new StringEntity(classContainingResponseObject.getRequestData(), "UTF-8"));
      }
      // 2. Create the HTTPS client
      // =============================================================================
      updateClient = new DefaultHttpClient(httpParameters);
      // A new client is made for each request; the finally block shuts down its connection manager
      // after the response is consumed.
      HttpClient sslClient = SSLHelper.convertToHTTPSClient(updateClient);

      // 3. Send update to API
      // =============================================================================
      httpResponse = sslClient.execute(callToServiceHttpMethod, httpContext);

      if (httpResponse != null) {
        classContainingResponseObject.setResponseHeaders(httpResponse.getAllHeaders());
        // The total is recorded only for pageable requests; a header value that is not a number
        // throws NumberFormatException, which becomes an UNKNOWN APIException.
        Header totalHeader = httpResponse.getFirstHeader("X-Pagination-Count");
        if (classContainingResponseObject instanceof PageableAPIRequest) {
          if (totalHeader != null) {
            ((PageableAPIRequest) classContainingResponseObject).setTotal(Integer.parseInt(totalHeader.getValue()));
          }
        }

        // 4. Evaluate response back from API
        // =============================================================================
        String responseJsonText = null;
        // The body is read for every status except NO_CONTENT, so error bodies are still available
        // to extractErrors further down.
        APIResponseCode responseResult = APIResponseCode.mapStatusCode(httpResponse.getStatusLine().getStatusCode());
        if (!responseResult.equals(APIResponseCode.NO_CONTENT)) {
          responseJsonText = EntityUtils.toString(httpResponse.getEntity());
        }
        // => deserialise response back into objects if possible.
        if (!responseResult.isIndicatingError() && !responseResult.equals(APIResponseCode.NO_CONTENT) && classContainingResponseObject.isResponseBodyContainsData()) {
          // Error statuses are left to the checks below, which read their body as errors.
          ObjectMapper objectMapper = getObjectmapper();
          // Each request decides whether its JSON is wrapped in a root element that must be
          // stripped before it is mapped to the request's type reference.
          objectMapper.configure(DeserializationFeature.UNWRAP_ROOT_VALUE, classContainingResponseObject.isResponseRootElementNeedUnwrapping());
          try {
            T deserialisedResponse = objectMapper.readValue(responseJsonText, classContainingResponseObject.getTypeReference());
            classContainingResponseObject.setResponse(deserialisedResponse);
          } catch (JsonProcessingException e) {
            // could not deserialize
            throw new APIException(APIResponseCode.UNPROCESSABLE_ENTITY, e, new APIErrorMessage(ErrorSubject.JSON, ErrorCause.COULD_NOT_DESERIALIZE, null));
          }
        }

        // UNAUTHORIZED and FORBIDDEN are reported as UNPROCESSABLE_ENTITY with CREDENTIALS and
        // INVALID, and because this throws first, their bodies never reach extractErrors.
        if (responseResult.equals(APIResponseCode.UNAUTHORIZED) || responseResult.equals(APIResponseCode.FORBIDDEN)) {
          // Login failed
          throw new APIException(APIResponseCode.UNPROCESSABLE_ENTITY, null, new APIErrorMessage(ErrorSubject.CREDENTIALS, ErrorCause.INVALID, null));
        }

        // The ETag is copied only for OK and CREATED; other statuses leave the request's ETag
        // untouched.
        if (responseResult.equals(APIResponseCode.CREATED) || responseResult.equals(APIResponseCode.OK)) {
          // Load e-tag in case it is needed for subsequent API calls.
          Header eTag = httpResponse.getFirstHeader("Etag");
          if (eTag != null) {
            classContainingResponseObject.setETag(eTag.getValue());
          }
        }

        // 5. Extract any errors if present
        // =============================================================================
        if (responseResult.isIndicatingError()) {
          // An empty body gives a null APIResponse and so an exception with no messages; a body
          // that is not JSON makes readValue throw, and handleException then reports an UNKNOWN
          // APIException instead of this one.
          APIResponse errorResponse = extractErrors(responseJsonText);
          throw (new APIException(responseResult, null, getResponseErrors(errorResponse)));
        }
      }

    } catch (Exception e) {
      // handleException always throws, so on failure only the finally block runs after this.
      handleException(e);
    } finally {
      if (httpResponse != null) {
        // Ensure the connection gets released to the manager
        // Consume response content
        if (httpResponse.getEntity() != null) {
          // Consuming what is left of the entity releases the connection before the manager is
          // shut down.
          httpResponse.getEntity().consumeContent();
        }
      }
      if (updateClient != null) {
        // Each request has its own client, so its connections close with it.
        updateClient.getConnectionManager().shutdown();
      }
    }
  }

  /**
   * Reads an error body as a bare APIResponse with root unwrapping turned off; null or blank text
   * gives null, which getResponseErrors turns into an empty array.
   */
  private APIResponse extractErrors(String jsonText) throws IOException {
    APIResponse errorResponse;
    if (jsonText == null || jsonText.trim().length() == 0) {
      errorResponse = null;
    } else {
      ObjectMapper objectMapper = getObjectmapper();
      objectMapper.configure(DeserializationFeature.UNWRAP_ROOT_VALUE, false);
      errorResponse = objectMapper.readValue(jsonText, APIResponse.class);
    }
    return errorResponse;
  }

  /**
   * Never returns normally: APIException and SocketException pass through unchanged, the two
   * timeout types become TIMED_OUT with CONNECTION or SOCKET as the subject, and anything else
   * becomes UNKNOWN with the original exception as the cause.
   */
  private void handleException(Throwable e) throws APIException, SocketException {
    if (e instanceof APIException) {
      throw (APIException) e;
    } else if (e instanceof SocketException) {
      throw (SocketException) e;
    } else if (e instanceof ConnectTimeoutException) {
      throw new APIException(APIResponseCode.UNKNOWN, e, new APIErrorMessage(ErrorSubject.CONNECTION, ErrorCause.TIMED_OUT, null));
    } else if (e instanceof SocketTimeoutException) {
      throw new APIException(APIResponseCode.UNKNOWN, e, new APIErrorMessage(ErrorSubject.SOCKET, ErrorCause.TIMED_OUT, null));
    } else {
      throw new APIException(APIResponseCode.UNKNOWN, e, new APIErrorMessage(ErrorSubject.UNKNOWN, ErrorCause.UNKNOWN, null));
    }
  }

  private <T> T taskExecutor(FutureTask<T> task) throws APIException, SocketException {
    T result = null;
    try {
      // execute the given command (task) sometimes in the future, compute is executing in a different worker thread than the current worker thread which is waiting for the result (get).
      WamoApplication.getMultiThreadExecutor().execute(task);
      // blocks the current thread until the result of the compute operations
      // (provided in FutureTask of type APIResponse) is available and returns that result.
      result = task.get();
    } catch (InterruptedException e) {
      // An interrupted wait is reported as an UNKNOWN APIException.
      handleException(e);
    } catch (ExecutionException e) {
      // ExecutionException wraps whatever call() threw, so passing on its cause lets an
      // APIException or SocketException reach the caller as itself.
      handleException(e.getCause());
    }
    return result;
  }

  @Override
  public <T> void handleRequest(final IAPIRequest<T> request) throws SocketException, APIException {
    // The Callable returns the request's response, but callers read it from the request object,
    // not from this task.
    FutureTask<T> task = new FutureTask<T>(new Callable<T>() {
      @Override
      public T call() throws Exception {
        sendAPIRequest(request);
        return request.getResponse();
      }
    });
    // now the task is created, excute it
    taskExecutor(task);
    try {
      // This line is only reached after taskExecutor returned, so the task has already completed
      // without throwing and get returns at once.
      task.get();
    } catch (InterruptedException e) {
    } catch (ExecutionException e) {
    }
  }

}
