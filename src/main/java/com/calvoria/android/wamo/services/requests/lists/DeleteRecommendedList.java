/*
 * Removes an entry from the logged-in user's recommended lists with an HTTP DELETE and an empty
 * body, expecting no response data. The last path segment is the list's recommendation id, not its
 * list id.
 */
package com.calvoria.android.wamo.services.requests.lists;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.RecommendedItemList;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;

public class DeleteRecommendedList extends AbstractAPIRequest<Void> implements IAPIRequest<Void>{
	
	private static final long serialVersionUID = 1L;
	
	private RecommendedItemList listToDelete;

	public DeleteRecommendedList(User loggedInUser, RecommendedItemList listToDelete) {
		super(loggedInUser);
		this.listToDelete = listToDelete;
		this.apiPath = "/users/%d/recommended_lists/%d";
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String getRelativePath() {
		// User 9 and recommendation id 15 give "/users/9/recommended_lists/15"; both values are
		// read when this method runs.
		return String.format(Locale.ENGLISH, this.apiPath, this.loggedInUser.getId(),
				listToDelete.getRecommendId());
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpDelete();
	}

	@Override
	public String getRequestData() throws IOException {
		// The path alone names the entry to remove, so the body is empty.
		return "";
	}

	@Override
	public TypeReference<Void> getTypeReference() {
		return new TypeReference<Void>() {};
	}

	@Override
	public boolean isResponseBodyContainsData() {
		return false;
	}

}
