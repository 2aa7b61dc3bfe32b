/*
 * A styled dialog whose title, message and rate button text come from string resources filled in
 * with the app name. The constructor sets the content view before looking up its views. Each
 * setter formats its text through getFormattedString.
 */
package com.calvoria.android.wamo.views;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.calvoria.android.wamo.R;

public class RateDialog extends Dialog
{
	public Button rateButton;
	public Button remindLaterButton;
	public Button cancelButton;
	
	private TextView messageArea;
	private CharSequence appname;
	private Context context;
	
	public RateDialog(Context context, CharSequence appname)
	{
		super(context, R.style.rate_dialog_style);
		
		this.appname = appname;
		this.context = context;
		
		setContentView(R.layout.appirater);
		
		messageArea = (TextView)findViewById(R.id.appirater_message_area);
		rateButton = (Button)findViewById(R.id.appirater_rate_button);
		remindLaterButton = (Button)findViewById(R.id.appirater_rate_later_button);
		cancelButton = (Button)findViewById(R.id.appirater_cancel_button);
	}
	
	public void setTitleFromId(int resourceId)
	{
		setTitle(getFormattedString(resourceId));
	}
	
	public void setMessageTextFromId(int resourceId)
	{
		messageArea.setText(getFormattedString(resourceId));
	}
	
	public void setButtonTextFromId(int resourceId)
	{
		rateButton.setText(getFormattedString(resourceId));
	}
	
	private String getFormattedString(int resourceId)
	{
		// The resource string is the format pattern and appname its one argument: "Rate %s" with
		// appname "Foo" gives "Rate Foo". A pattern with no format specifier comes back unchanged.
		return String.format(context.getResources().getString(resourceId), appname);
	}
}
