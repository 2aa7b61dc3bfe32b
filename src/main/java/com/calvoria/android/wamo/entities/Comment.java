package com.calvoria.android.wamo.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

/**
 * One comment on an item: its author and its text, read from JSON as
 * {"text": "...", "user": {...}}. Not a table of its own; Item keeps its latest comment in a
 * column through CommentPersister.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Comment implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null in the placeholder that Item.getComment() plants, which hides the comment block.
     */
    @JsonProperty("user")
    public User user;

    @JsonProperty("text")
    public String text;

    /**
     * For Jackson.
     */
    private Comment() {
    }

    public Comment(User user, String text) {
        this.user = user;
        this.text = text;
    }
}
