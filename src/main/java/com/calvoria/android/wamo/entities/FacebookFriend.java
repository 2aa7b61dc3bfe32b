/*
 * Reads an id and a name from a JSONObject; a missing or non-numeric id or a missing name throws
 * JSONException.
 */
package com.calvoria.android.wamo.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriend {
	public Integer id;
	public String name;
	
	public FacebookFriend(JSONObject jsonFriend) throws JSONException {
		this.id = Integer.valueOf(jsonFriend.getInt("id"));
		this.name = jsonFriend.getString("name");
	}
	
}
