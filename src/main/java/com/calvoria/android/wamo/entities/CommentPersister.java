package com.calvoria.android.wamo.entities;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvoria.android.wamo.services.APIService;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;
import com.j256.ormlite.misc.SqlExceptionUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores Item.most_recent_comment in one text column as JSON. Only what the stream shows is kept:
 * the text and the author's id, user name and photo URL, e.g.
 * {"text":"hi","user":{"id":7,"username":"bob","image_url":"http://..."}}.
 */
public class CommentPersister extends StringType {

    private static final CommentPersister singleton = new CommentPersister();

    private CommentPersister() {
        // LONG_STRING, since a comment with its author easily passes 255 characters.
        super(SqlType.LONG_STRING, new Class<?>[] { Comment.class });
    }

    /**
     * ORMLite looks this up by reflection on the persisterClass.
     */
    public static CommentPersister getSingleton() {
        return singleton;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
        if (javaObject == null) {
            return null;
        }
        Comment comment = (Comment) javaObject;
        Map<String, Object> json = new HashMap<String, Object>();
        json.put("text", comment.text);
        if (comment.user != null) {
            Map<String, Object> user = new HashMap<String, Object>();
            user.put("id", comment.user.getId());
            user.put("username", comment.user.getUserName());
            user.put("image_url", comment.user.getProfilePhotoUrl());
            json.put("user", user);
        }
        try {
            return new ObjectMapper().writeValueAsString(json);
        } catch (IOException e) {
            throw SqlExceptionUtil.create("Could not store comment as JSON", e);
        }
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
        if (sqlArg == null) {
            return null;
        }
        try {
            return APIService.getObjectmapper().readValue((String) sqlArg, Comment.class);
        } catch (IOException e) {
            throw SqlExceptionUtil.create("Could not read comment from JSON: " + sqlArg, e);
        }
    }
}
