/*
 * Home stream request on the fixed path "/home_stream"; GetHomeStream supplies paging, method and
 * decoding.
 */
package com.calvoria.android.wamo.services.requests.lists;

import com.calvoria.android.wamo.entities.User;

public class GetMyStream extends GetHomeStream {

	private static final long serialVersionUID = 1L;

	public GetMyStream(User user) {
		super(user);
		
		this.apiPath = "/home_stream";
	}

}
