/*
 * Home stream request on the fixed path "/home_stream/public"; GetHomeStream handles paging, the
 * GET method and decoding.
 */
package com.calvoria.android.wamo.services.requests.lists;

import com.calvoria.android.wamo.entities.User;

public class GetWamoStream extends GetHomeStream {

	private static final long serialVersionUID = 1L;

	public GetWamoStream(User user) {
		super(user);
		
		this.apiPath = "/home_stream/public";
	}

}
