/*
 * An image button that draws a horizontal line along its bottom edge while pressed or selected, on
 * top of the normal image button drawing. Every constructor calls assignMetrics, which builds the
 * line paint from a colour resource and a dimension resource and turns drawing on; onDraw then
 * reads that paint. A context that is not an Activity throws, except in the layout editor preview,
 * where the paint is left unset.
 */
package com.calvoria.android.wamo.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageButton;

import com.calvoria.android.wamo.R;

public class FlipperButton extends ImageButton
{
	private static final float flipperButtonSelectorAdjustment = 3.0f;
	
	private Paint		drawLine;
	private final DisplayMetrics metrics = new DisplayMetrics();
	
	public FlipperButton(Context context)
	{
		super(context);
		assignMetrics(context);
	}
	
	public FlipperButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		assignMetrics(context);
	}
	
	public FlipperButton(Context context, AttributeSet attrs,
		int defStyle)
	{
		super(context, attrs, defStyle);
		assignMetrics(context);
	}
	
	@Override
	public void onDraw(@NonNull Canvas canvas)
	{
		super.onDraw(canvas);
		
		if(isPressed() || isSelected())
		{
			//Draw a line at the bottom of the button
			int buttonWidth = getWidth();
			// The line is centred on this y value, so half the stroke falls on each side; with a
			// height of 100 and a stroke of 6 it gives 100 - 6 + 3 = 97, and the stroke covers 94
			// to 100.
			float lineVerticalOffset = getHeight() - drawLine.getStrokeWidth() + flipperButtonSelectorAdjustment;
			canvas.drawLine(0, lineVerticalOffset, buttonWidth, lineVerticalOffset, drawLine);
		}
	}
	
	private void assignMetrics(Context context)
	{
		if(context instanceof Activity)
		{
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

			drawLine = new Paint();
			drawLine.setColor(ContextCompat.getColor(context, R.color.defaultTextColor));
			drawLine.setStyle(Paint.Style.STROKE);
			drawLine.setStrokeWidth(getResources().getDimension(R.dimen.flipper_button_line_height));
			drawLine.setFlags(Paint.ANTI_ALIAS_FLAG);
			// Clears the will-not-draw flag so the view system calls onDraw.
			setWillNotDraw(false);
		}
		else if(!isInEditMode())
			throw new IllegalArgumentException("The context must be an Activity.");
	}
}
