/*
 * Describes one API error as a subject naming the field or area and a cause naming what went
 * wrong, plus the server's raw key-to-messages entry when there is one. Each enum maps server text
 * back to a constant through fromString, which falls back to UNKNOWN when the text is null or
 * nothing matches.
 */
package com.calvoria.android.wamo.services;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class APIErrorMessage {

	public final ErrorSubject subject;
	public final ErrorCause cause;
	/**
	 * The server's own entry, a field key with its list of messages; APIService passes null for
	 * errors it creates itself, such as timeouts.
	 */
	public final Map.Entry<String, ArrayList<String>> responseError;

	public APIErrorMessage(ErrorSubject subject, ErrorCause cause, Map.Entry<String, ArrayList<String>> responseError) {
		this.subject = subject;
		this.cause = cause;
		this.responseError = responseError;
	}

	public enum ErrorCause {

		UNKNOWN(null),
		ALREADY_TAKEN("has already been taken"),
		TOO_LONG("too long"), 
		BLANK("be blank"),
		TOO_SHORT("too short"),
		ONLY_LETTERS_AND_NUMBERS("only letters and numbers"),
		DOES_NOT_MATCH("doesn't match"),
		INVALID("invalid"),
		TIMED_OUT("timed out"),
		COULD_NOT_DESERIALIZE("deserialize failed");

		private String reason;

		ErrorCause(String cause) {
			this.reason = cause;
		}

		public String getReason() {
			return reason;
		}

		/**
		 * Matches by substring after trimming and lower-casing both sides, and the first constant
		 * in declaration order wins, so "can't be blank" yields BLANK and "is too short (minimum
		 * is 8)" yields TOO_SHORT; UNKNOWN is skipped because its reason is null.
		 */
		public static ErrorCause fromString(String reason) {
			ErrorCause matchingErrorCause = UNKNOWN;
			if (reason != null) {
				parentLoop: for (ErrorCause anErrorCause : ErrorCause.values()) {
					if (anErrorCause.getReason() == null) {
						continue parentLoop;
					}
					if (reason.trim().toLowerCase(Locale.UK).contains(anErrorCause.getReason().trim().toLowerCase(Locale.UK))) {
						matchingErrorCause = anErrorCause;
						break parentLoop;
					}
				}
			}
			return matchingErrorCause;
		}

	}

	public enum ErrorSubject {

		UNKNOWN(null),
		// For the fields:
		USER_NAME("username"),
		EMAIL_ADDRESS("email"), 
		PASSWORD("password"),
		FIRST_NAME("first_name"), 
		LAST_NAME("last_name"),
		PASSWORD_CONFIRMATION("password_confirmation"),
		CREDENTIALS("credentials"),
		PIN("pin"),
		RATING("rating"),
		CONNECTION("connection"),
		SOCKET("socket"),
		TITLE("title"),
		IMAGE("image"),
		JSON("JSON")
		;

		private String subject;

		ErrorSubject(String fieldName) {
			this.subject = fieldName;
		}

		public String getSubject() {
			return subject;
		}

		/**
		 * Unlike the cause lookup, the text must equal a constant's subject exactly apart from
		 * case, so "Email" gives EMAIL_ADDRESS but "email_address" gives UNKNOWN.
		 */
		public static ErrorSubject fromString(String subject) {
			ErrorSubject matchingErrorSubject = UNKNOWN;
			if (subject != null) {
				parentLoop: for (ErrorSubject anErrorSubject : ErrorSubject.values()) {
					if (anErrorSubject.getSubject() == null) {
						continue parentLoop;
					}
					if (subject.equalsIgnoreCase(anErrorSubject.getSubject())) {
						matchingErrorSubject = anErrorSubject;
						break parentLoop;
					}
				}
			}
			return matchingErrorSubject;
		}
	}
}
