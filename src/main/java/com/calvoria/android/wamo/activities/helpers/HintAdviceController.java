/*
 * Shows the hints advice panel together with the full-screen ui_blocker and hides both when the
 * panel's close button is tapped, recording in the application that the advice has been seen.
 */
package com.calvoria.android.wamo.activities.helpers;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;

public class HintAdviceController {

    private RelativeLayout ui_blocker;

    public HintAdviceController(RelativeLayout menuComponents) {
        ui_blocker = (RelativeLayout) menuComponents.findViewById(R.id.ui_blocker);
    }

    public void presentHintAdvice(RelativeLayout menuComponents) {
        final LinearLayout hintsAdvice = (LinearLayout) menuComponents.findViewById(R.id.hints_advice);
        revealHintsAdvice(hintsAdvice);
        ImageButton hintsAdviceCloseButton = (ImageButton) menuComponents.findViewById(R.id.hints_advice_close_button);
        // Setting the application flag here is what HintsController checks before creating this
        // controller, so the advice keeps appearing until it is first dismissed.
        hintsAdviceCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHintsAdvice(hintsAdvice);
                WamoApplication.instance().setHintAdviceShown(true);
            }
        });
    }

    private void revealHintsAdvice(LinearLayout hintsAdvice) {
        hintsAdvice.setVisibility(View.VISIBLE);
        ui_blocker.setVisibility(View.VISIBLE);
    }

    private void hideHintsAdvice(LinearLayout hintsAdvice) {
        hintsAdvice.setVisibility(View.GONE);
        ui_blocker.setVisibility(View.GONE);
    }

}
