/*
 * A GET that lists the comments on one item, reading the reply as an array of Comment.
 */
package com.calvoria.android.wamo.services.requests.comments;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.Comment;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class GetComments extends AbstractAPIRequest<Comment[]> {
    private static final long serialVersionUID = 1L;

    public GetComments(User loggedInUser, int itemId) {
        super(loggedInUser);
        // The user id comes from the logged-in user, e.g. user 7 and item 42 give
        // /users/7/items/42/comments; the English locale keeps the digits ASCII.
        apiPath = String.format(Locale.ENGLISH, "/users/%d/items/%d/comments", loggedInUser.getId(), itemId);
    }

    @Override
    public String getRequestData() throws IOException {
        // Nothing is sent in the body.
        return "";
    }

    @Override
    public HttpRequestBase getHttpMethod() {
        return new HttpGet();
    }

    @Override
    public TypeReference<Comment[]> getTypeReference() {
        return new TypeReference<Comment[]>() {
        };
    }
}
