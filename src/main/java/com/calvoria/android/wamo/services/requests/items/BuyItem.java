/*
 * Marks an item of the logged-in user as bought by sending a PATCH with an empty body to a path
 * fixed at construction. The result type is Void and the response is flagged as carrying no data.
 */
package com.calvoria.android.wamo.services.requests.items;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.helpers.HttpPatch;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;

import org.apache.http.client.methods.HttpRequestBase;

public class BuyItem extends AbstractAPIRequest<Void> implements IAPIRequest<Void>, Serializable {

	private static final long serialVersionUID = 1L;
	
	protected String relativePath;
	
	public BuyItem(User loggedInUser, int itemId){
		super(loggedInUser);
		apiPath = "/users/%d/items/%d/bought";
		// User 7 and item 12 give "/users/7/items/12/bought"; Locale.ENGLISH keeps the digits
		// ASCII.
		relativePath = String.format(Locale.ENGLISH, apiPath, loggedInUser.getId(),itemId);
	}

	@Override
	public String getRelativePath() {
		return relativePath;
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		// HttpPatch is the app's own helper class from services.helpers, not an Apache import.
		return new HttpPatch();
	}

	@Override
	public String getRequestData() throws IOException {
		return ""; 
	}

	@Override
	public boolean isResponseBodyContainsData() {
		// Returning false signals that there is no response body to read with the Void type
		// reference.
		return false;
	}

	@Override
	public TypeReference<Void> getTypeReference() {
		return new TypeReference<Void>(){};
	}

}
