/*
 * Radio group that reports the position of its checked button rather than its view id.
 */
package com.calvoria.android.wamo.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class RadioGroupHelper extends RadioGroup{
    public RadioGroupHelper(Context context) {
        super(context);
    }

    public RadioGroupHelper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int indexOfCheckedButton()
    {
        // With nothing checked the id is -1, findViewById finds no view, and indexOfChild returns
        // -1. Otherwise the result is the button's position among all of the group's children.
        return indexOfChild(findViewById(getCheckedRadioButtonId()));
    }
}
