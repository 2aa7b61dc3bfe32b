package com.calvoria.android.wamo.services;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * Body of a login, sign-up or password-reset reply ({"token": "...", "user_id": 42}) and of an
 * error reply ({"errors": {"email": ["has already been taken"]}}). Keys a reply lacks stay null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class APIResponse extends AbstractAPIResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One entry per field, each holding the messages the API gives for that field.
     */
    @JsonProperty("errors")
    private Map<String, ArrayList<String>> errors;

    @JsonProperty("token")
    private String authenticationToken;

    @JsonProperty("user_id")
    private Integer userId;

    public Map<String, ArrayList<String>> getErrors() {
        return errors;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    /**
     * Boxed, as User.setId takes it, so it stays null when the reply has no user id.
     */
    public Integer getUserId() {
        return userId;
    }
}
