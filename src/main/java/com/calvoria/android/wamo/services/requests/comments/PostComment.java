/*
 * Posts a new comment on an item and reads the created Comment back. The comment's own user serves
 * as the logged-in user, so that user's token is sent and that user's id goes into the path next
 * to the item id. Only the comment text is copied out and sent.
 */
package com.calvoria.android.wamo.services.requests.comments;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.Comment;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class PostComment extends AbstractAPIRequest<Comment> implements IAPIRequest<Comment> {
    private static final long serialVersionUID = 1L;

    private String commentText;

    public PostComment(Comment comment, Item item) {
        super(comment.user);
        commentText = comment.text;
        apiPath = String.format(Locale.ENGLISH, "/users/%d/items/%d/comments", loggedInUser.getId(), item.getId());
    }

    @Override
    public HttpRequestBase getHttpMethod() {
        return new HttpPost();
    }

    @Override
    public String getRequestData() throws IOException {
        // Serialized with a fresh mapper, e.g. text "Nice" gives {"comment":{"text":"Nice"}}.
        return getObjectMapper().writeValueAsString(createRequestData());
    }

    @NonNull
    private Hashtable<String, Hashtable<String, String>> createRequestData() {
        Hashtable<String, Hashtable<String, String>> root = new Hashtable<>();
        Hashtable<String, String> commentContainer = new Hashtable<>();
        // Hashtable rejects null values, so a comment with null text throws NullPointerException
        // here, when the body is built.
        commentContainer.put("text", commentText);
        root.put("comment", commentContainer);
        return root;
    }

    @Override
    public TypeReference<Comment> getTypeReference() {
        return new TypeReference<Comment>() {
        };
    }

    @Override
    public boolean isResponseBodyContainsData() {
        return true;
    }
}
