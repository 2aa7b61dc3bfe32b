/*
 * Recommends a list instead of an item. Each constructor lets RecommendItem collect the user ids
 * and build the item path, then overwrites apiPath and relativePath with the list path. The body
 * stays the same and only the URL differs.
 */
package com.calvoria.android.wamo.services.requests.items;

import com.calvoria.android.wamo.entities.User;
import java.util.Locale;

public class RecommendList extends RecommendItem {

	private static final long serialVersionUID = 1L;

	public RecommendList(User loggedInUser,  int listId, User[] users) {
		super(loggedInUser, listId, users);
		apiPath = "/users/%d/lists/%d/recommend";
		// User 7 and list 5 give "/users/7/lists/5/recommend".
		relativePath = String.format(Locale.ENGLISH, apiPath, loggedInUser.getId(),listId);
	}

	public RecommendList(User loggedInUser, int listId, int[] userIds) {
		super(loggedInUser, listId, userIds);
		apiPath = "/users/%d/lists/%d/recommend";
		relativePath = String.format(Locale.ENGLISH, apiPath, loggedInUser.getId(),listId);
	}

}
