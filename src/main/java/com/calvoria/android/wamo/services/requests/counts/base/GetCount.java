/*
 * Base for GETs that return a single Count, optionally limited to things since a last-seen time.
 * Subclasses only set apiPath after calling the constructor, which is package-private, so they sit
 * in this package.
 */
package com.calvoria.android.wamo.services.requests.counts.base;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.entities.json.Count;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class GetCount extends AbstractAPIRequest<Count> {
	private static final long serialVersionUID = 1L;

	private final Date lastSeen;

	GetCount(User loggedInUser, Date lastSeen) {
		super(loggedInUser);
		this.lastSeen = lastSeen;
	}

	@Override
	public String getRelativePath() {
		// The Z pattern writes the zone offset such as +0100, and encoding turns its plus sign and
		// the colons into percent escapes so the plus is not read as a space.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);

		dateFormat.setTimeZone(TimeZone.getDefault());

		// A null lastSeen sends no since parameter.
		return apiPath + (lastSeen == null ? ""
		        : String.format(Locale.ENGLISH, "?since=%s",
		                URLEncoder.encode(dateFormat.format(lastSeen))));
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpGet();
	}

	@Override
	public String getRequestData() throws IOException {
		return "";
	}

	@Override
	public TypeReference<Count> getTypeReference() {
		return new TypeReference<Count>() {
		};
	}
}
