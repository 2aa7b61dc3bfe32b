/*
 * Reports a list by POSTing an empty body to a path built from the list owner's id and the list
 * id, with no response data expected.
 */
package com.calvoria.android.wamo.services.requests.lists;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.util.Date;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class ReportList extends AbstractAPIRequest<Void> implements
		IAPIRequest<Void> {

	private static final long serialVersionUID = 1L;

	private int listId;
	private int listOwnerId;
	String eTag;
	Date updatedAt;

	public ReportList(User loggedInUser, int listOwnerId, int listId) {
		super(loggedInUser);

		this.listId = listId;
		this.listOwnerId = listOwnerId;
		// The owner id comes from the caller, not the logged-in user, so reporting list 42 of user
		// 5 posts to "/users/5/lists/42/report".
		this.apiPath = "/users/%d/lists/%d/report";
	}

	/**
	 * Returns the relative path for a call to report the list.
	 */
	@Override
	public String getRelativePath() {

		return String.format(Locale.ENGLISH, this.apiPath, this.listOwnerId, this.listId);
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpPost();
	}

	@Override
	public String getRequestData() {
		// The report is carried by the path alone, so no body is sent.
		return "";
	}

	@Override
	public TypeReference<Void> getTypeReference() {
		return new TypeReference<Void>() {
		};
	}

	@Override
	public boolean isResponseBodyContainsData() {
		return false;
	}
}
