/*
 * A relative layout that inflates the hints container layout into itself and exposes its title,
 * text, page indicator, close, previous and next buttons and arrow as public fields for callers to
 * fill in and wire up.
 */
package com.calvoria.android.wamo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvoria.android.wamo.R;

public class HintsViewGroup extends RelativeLayout
{		
	public TextView hintTitle;
	public ImageButton closeButton;
	public TextView hintText;
	public TextView pageIndicator;
	public Button previousButton;
	public Button nextButton;
	public ImageView hintsArrow;
	
	public HintsViewGroup(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated views as children, so the findViewById
		// lookups below can only find them after this call. Each cast throws ClassCastException if
		// the layout holds a different view type under that id.
		layoutInflater.inflate(R.layout.container_hints, this);
		
		hintTitle = (TextView) findViewById(R.id.hint_title);
		closeButton = (ImageButton)findViewById(R.id.hint_close_button);
		hintText = (TextView)findViewById(R.id.hint_text);
		pageIndicator = (TextView)findViewById(R.id.page_indicator);
		previousButton = (Button)findViewById(R.id.hint_previous_button);
		nextButton = (Button)findViewById(R.id.hint_next_button);
		hintsArrow = (ImageView)findViewById(R.id.hints_arrow);
	}
}
