/*
 * Posts and fetches comments by building the matching request, running it through the inherited
 * handleRequest and returning the response that the request object holds afterwards.
 */
package com.calvoria.android.wamo.services;

import android.content.Context;

import com.google.inject.Inject;
import com.calvoria.android.wamo.entities.Comment;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.helpers.interfaces.IConnectivityHelper;
import com.calvoria.android.wamo.services.base.BaseService;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.ICommentService;
import com.calvoria.android.wamo.services.requests.comments.GetComments;
import com.calvoria.android.wamo.services.requests.comments.PostComment;

import roboguice.inject.ContextSingleton;

/**
 * Scoped to one instance per Android Context.
 */
@ContextSingleton
public class CommentService extends BaseService implements ICommentService {
	
	@Inject private Context context;
	
	@Inject
	public CommentService() {
		// Constructor required by GUICE
	}

	/**
	 * Sets the connectivity helper inherited from BaseService directly, for use without injection.
	 */
	public CommentService(IConnectivityHelper connectivityHelper) {
		this.connectivityHelper = connectivityHelper;
	}

	@Override
	public Comment postComment(Comment comment, Item item) throws ServiceException {
		// The returned Comment is whatever the post request holds as its response after
		// handleRequest returns.
		PostComment postComment = new PostComment(comment, item);
		handleRequest(postComment);
		return postComment.getResponse();
	}

	@Override
	public Comment[] getComments(User loggedInUser, int itemId) throws ServiceException {
		GetComments request = new GetComments(loggedInUser, itemId);
		handleRequest(request);
		return request.getResponse();
	}

}
