/*
 * Recommends an item to other users with a POST whose body lists their ids. Both constructors
 * collect the ids into a HashSet, which drops duplicates and loses order, and fix the path at
 * construction. RecommendList reuses this class by replacing apiPath and relativePath after these
 * constructors run.
 */
package com.calvoria.android.wamo.services.requests.items;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class RecommendItem extends AbstractAPIRequest<Void> implements IAPIRequest<Void>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A HashSet drops repeated ids, so ids 4, 4, 9 send only two entries.
	 */
	private Collection<Integer> userIds = new HashSet<Integer>();
	/**
	 * It is package-private and not final, so RecommendList can overwrite the item path with a
	 * list path.
	 */
	String relativePath;

	/**
	 * This package-private variant takes raw ids; RecommendList's int[] constructor calls it.
	 */
	RecommendItem(User loggedInUser, int itemId, int[] userIds) {
		super(loggedInUser);
		for (int userId : userIds) {
			this.userIds.add(userId);
		}
		apiPath = "/users/%d/items/%d/recommend";
		relativePath = String.format(Locale.ENGLISH, apiPath, loggedInUser.getId(), itemId);
	}

	/**
	 * Each User is reduced to its id; a null users array makes the loop throw
	 * NullPointerException.
	 */
	public RecommendItem(User loggedInUser, int itemId, User[] users) {
		super(loggedInUser);
		for (User user : users) {
			this.userIds.add(user.getId());
		}
		apiPath = "/users/%d/items/%d/recommend";
		relativePath = String.format(Locale.ENGLISH, apiPath, loggedInUser.getId(), itemId);
	}

	@Override
	public String getRelativePath() {
		return relativePath;
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpPost();
	}

	@Override
	public String getRequestData() throws IOException {
		// The set {4, 9} becomes {"user_ids": [4,9]}, in the set's iteration order; an empty set
		// gives {"user_ids": []}.
		return String.format(Locale.ENGLISH,"{\"user_ids\": %s}", new ObjectMapper().writeValueAsString(userIds.toArray(new Integer[userIds.size()])));
	}

	@Override
	public boolean isResponseBodyContainsData() {
		return false;
	}

	@Override
	public TypeReference<Void> getTypeReference() {
		return new TypeReference<Void>() {
		};
	}

}
