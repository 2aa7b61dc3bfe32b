/*
 * Names the outcomes of a request by status code, each flagged as an error or not, and maps an int
 * code back to its constant. Besides HTTP codes, UNKNOWN and UNABLE_TO_MAP_RESPONSE_TO_ENTITY
 * carry codes 1 and 2.
 */
package com.calvoria.android.wamo.enums;

public enum APIResponseCode {

   OK(200, false),
   UNPROCESSABLE_ENTITY(422, true),
   UNKNOWN(1, true),
   CREATED(201, false),
   UNAUTHORIZED(401, true),
   NO_CONTENT(204, false),
   REQUEST_ENTITY_TOO_LARGE(413, true),
   UNABLE_TO_MAP_RESPONSE_TO_ENTITY(2, true),
   FORBIDDEN(403, true),
   SERVER_ERROR(500, true);

   private APIResponseCode(int responseCode, boolean indicatingError) {
      this.httpResponseCode = responseCode;
      this.indicatingError = indicatingError;
   }

   private int httpResponseCode;
   private boolean indicatingError;

   public int getHttpResponseCode() {
      return httpResponseCode;
   }

   /**
    * Changes the code on the shared constant for the whole process, which also changes what
    * mapStatusCode matches.
    */
   public void setHttpResponseCode(int httpResponseCode) {
      this.httpResponseCode = httpResponseCode;
   }

   /**
    * Returns the first constant in declaration order with a matching code, so 404, which no
    * constant holds, gives UNKNOWN, which is flagged as an error.
    */
   public static APIResponseCode mapStatusCode(int httpResponseCode) {
      for (APIResponseCode response : APIResponseCode.values()) {
         if (response.httpResponseCode == httpResponseCode) {
            return response;
         }
      }
      return UNKNOWN;
   }

   public boolean isIndicatingError() {
      return indicatingError;
   }
}
