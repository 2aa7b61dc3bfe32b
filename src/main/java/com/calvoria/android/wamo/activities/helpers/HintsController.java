/*
 * Drives the paged hints overlay: it keeps the current Hint and refreshes the title, text, page
 * label, button states and arrow position from it, and shows or hides the overlay together with
 * the shared ui_blocker. The constructor wires the close, previous and next buttons, starts at
 * Hint.first, and presents the hint advice panel unless the application records it as already
 * shown. showHint jumps to a hint by ordinal and reveals the overlay.
 */
package com.calvoria.android.wamo.activities.helpers;

import android.view.View;
import android.widget.RelativeLayout;

import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.enums.Hint;
import com.calvoria.android.wamo.views.HintsViewGroup;

public class HintsController {

    private RelativeLayout ui_blocker;
    private Hint hint;
    private float menuButtonWidth = 0;
    private HintsViewGroup hintsView;

    public HintsController(RelativeLayout menuComponents, float menuButtonWidth) {
        hintsView = (HintsViewGroup) menuComponents.findViewById(R.id.hints_container);
        hintsView.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideHints();
            }
        });
        hintsView.previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The isFirst and isLast guards match the disabled button states set in
                // updateHintsView and keep hint inside the enum's range.
                if (!hint.isFirst()) {
                    hint = hint.previous();
                    updateHintsView();
                }
            }
        });
        hintsView.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!hint.isLast()) {
                    hint = hint.next();
                    updateHintsView();
                }
            }
        });

        ui_blocker = (RelativeLayout) menuComponents.findViewById(R.id.ui_blocker);
        hint = Hint.first;
        // Both menuButtonWidth and hint must be set before updateHintsView runs, because it uses
        // them to place the arrow.
        this.menuButtonWidth = menuButtonWidth;
        updateHintsView();

        if (!WamoApplication.instance().isHintAdviceShown()) {
            HintAdviceController hintAdviceController = new HintAdviceController(menuComponents);
            hintAdviceController.presentHintAdvice(menuComponents);
        }
    }

    public void revealHints() {
        ui_blocker.setVisibility(View.VISIBLE);
        hintsView.setVisibility(View.VISIBLE);
    }

    public Boolean isHintsViewVisible() {
        return hintsView.getVisibility() == View.VISIBLE;
    }

    public void hideHints() {
        ui_blocker.setVisibility(View.GONE);
        hintsView.setVisibility(View.GONE);
    }

    public void showHint(int ordinal) {
        hint = Hint.withOrdinal(ordinal);
        updateHintsView();
        revealHints();
    }

    private void updateHintsView() {
        hintsView.hintTitle.setText(hint.title);
        hintsView.hintText.setText(hint.text);
        hintsView.previousButton.setEnabled(!hint.isFirst());
        hintsView.nextButton.setEnabled(!hint.isLast());
        hintsView.pageIndicator.setText(hint.page() + " of " + Hint.last.page());
        // Centres the arrow over the hint's menu button: ordinal 2 with a width of 100 gives (2 +
        // 0.5) × 100 = 250.
        hintsView.hintsArrow.setX((hint.ordinal() + 0.5f) * menuButtonWidth);
    }

}
