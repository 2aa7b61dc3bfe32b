package com.calvoria.android.wamo.entities;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * A reward the user has won (GET /prizes). It has the same fields as a Challenge.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class MyReward extends Challenge {
    private static final long serialVersionUID = 1L;
}
