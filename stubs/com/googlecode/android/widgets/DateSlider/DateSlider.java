/*
 * Stand-in for com.googlecode.android.widgets.DateSlider.DateSlider, the date-picker dialog of the
 * DateSlider library, which is not served here. A small working dialog: an android.widget.DatePicker
 * built in code and a Set button. It starts at the initial date, keeps the choice between the
 * minimum and the maximum, and hands the chosen date to OnDateSetListener when Set is pressed.
 */
package com.googlecode.android.widgets.DateSlider;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.Calendar;

public class DateSlider extends Dialog {

    public interface OnDateSetListener {
        void onDateSet(DateSlider view, Calendar selectedDate);
    }

    private final OnDateSetListener listener;
    private final Calendar initial;
    private final Calendar min;
    private final Calendar max;
    private final DatePicker picker;

    protected DateSlider(Context context, OnDateSetListener listener, Calendar initial, Calendar min, Calendar max) {
        super(context);
        this.listener = listener;
        this.initial = (Calendar) initial.clone();
        this.min = (Calendar) min.clone();
        this.max = (Calendar) max.clone();

        picker = new DatePicker(context);
        picker.setMinDate(this.min.getTimeInMillis());
        picker.setMaxDate(this.max.getTimeInMillis());
        Calendar start = clamp(this.initial);
        picker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));

        Button setButton = new Button(context);
        setButton.setText("Set");
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DateSlider.this.listener != null) {
                    DateSlider.this.listener.onDateSet(DateSlider.this, getSelectedDate());
                }
                dismiss();
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(picker);
        layout.addView(setButton);
        setContentView(layout);
    }

    /**
     * The picked day, with the time of day of the initial date, kept between min and max.
     */
    private Calendar getSelectedDate() {
        Calendar selected = (Calendar) initial.clone();
        selected.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        return clamp(selected);
    }

    private Calendar clamp(Calendar date) {
        if (date.before(min)) {
            return (Calendar) min.clone();
        }
        if (date.after(max)) {
            return (Calendar) max.clone();
        }
        return (Calendar) date.clone();
    }
}
