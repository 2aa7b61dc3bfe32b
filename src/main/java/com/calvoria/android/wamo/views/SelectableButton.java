/*
 * An image button that draws a cross from corner to corner over itself while it is not selected.
 * Every constructor calls assignMetrics, which builds the cross paint only for an Activity
 * context. Other contexts throw, except in the layout editor preview.
 */
package com.calvoria.android.wamo.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageButton;

import com.calvoria.android.wamo.R;

public class SelectableButton extends ImageButton
{
	private Paint		drawLine;
	private final DisplayMetrics metrics = new DisplayMetrics();
	
	public SelectableButton(Context context)
	{
		super(context);
		assignMetrics(context);
	}
	
	public SelectableButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		assignMetrics(context);
	}
	
	public SelectableButton(Context context, AttributeSet attrs,
		int defStyle)
	{
		super(context, attrs, defStyle);
		assignMetrics(context);
	}
	
	@Override
	public void onDraw(@NonNull Canvas canvas)
	{
		super.onDraw(canvas);
		// The cross is drawn after the superclass call, so it sits over the button image.
		if(!isSelected())
		{
			int buttonWidth = getWidth();
			int buttonHeight = getHeight();
			// The first diagonal runs from top left to bottom right, and the next from bottom left
			// to top right. Together they span the full view bounds.
			canvas.drawLine(0, 0, buttonWidth, buttonHeight, drawLine);
			canvas.drawLine(0, buttonHeight, buttonWidth, 0, drawLine);
		}
	}
	
	private void assignMetrics(Context context)
	{
		if(context instanceof Activity)
		{
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			drawLine = new Paint();
			drawLine.setColor(getResources().getColor(R.color.unselectedCross));
			drawLine.setStyle(Paint.Style.STROKE);
			// The width is 2 pixels and is not scaled by screen density.
			drawLine.setStrokeWidth(2);
			drawLine.setFlags(Paint.ANTI_ALIAS_FLAG);
			setWillNotDraw(false);
		}
		else if(!isInEditMode())
			throw new IllegalArgumentException("The context must be an Activity.");
	}
}
