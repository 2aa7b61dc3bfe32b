/*
 * A paged GET of challenges. The path is /challenges with the current page appended, no body is
 * sent, and the reply is read as an array of Challenge.
 */
package com.calvoria.android.wamo.services.requests.challenges;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.Challenge;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.requests.base.PageableAPIRequest;

import java.util.Date;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class GetChallenges extends PageableAPIRequest<Challenge[]> {
    private static final long serialVersionUID = 1L;
    String eTag;
    Date updatedAt;

    public GetChallenges(User loggedInUser) {
        super(loggedInUser);
        apiPath = "/challenges";
    }

    @Override
    public String getRelativePath() {
        // Recomputed on each call, so a page change takes effect on the next request.
        return addPageToRelativePath(apiPath);
    }

    @Override
    public HttpRequestBase getHttpMethod() {
        return new HttpGet();
    }

    @Override
    public String getRequestData() {
        // A GET carries no body, so the data is empty.
        return "";
    }

    @Override
    public TypeReference<Challenge[]> getTypeReference() {
        return new TypeReference<Challenge[]>() {
        };
    }
}
