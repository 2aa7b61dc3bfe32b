/*
 * Stand-in for com.googlecode.android.widgets.DateSlider.AlternativeDateSlider of the DateSlider
 * library, which is not served here. It is the DateSlider stand-in's dialog under the name the app
 * uses.
 */
package com.googlecode.android.widgets.DateSlider;

import android.content.Context;

import java.util.Calendar;

public class AlternativeDateSlider extends DateSlider {

    public AlternativeDateSlider(Context context, OnDateSetListener listener, Calendar initial, Calendar min, Calendar max) {
        super(context, listener, initial, min, max);
    }
}
