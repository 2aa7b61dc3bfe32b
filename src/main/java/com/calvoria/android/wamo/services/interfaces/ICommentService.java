/*
 * Fetches comments for an id on behalf of a user, and posts a comment to an item, returning the
 * resulting Comment.
 */
package com.calvoria.android.wamo.services.interfaces;

import com.calvoria.android.wamo.entities.Comment;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;

public interface ICommentService {
	public Comment[] getComments(User user, int id) throws ServiceException;
	public Comment postComment(Comment comment, Item item) throws ServiceException;
}
