/*
 * Registers the "item" deep-link handler, passes any path from the "deep_linking_path" extra to
 * DeepLinkHelper, and then closes at once, whether or not a path was present.
 */
package com.calvoria.android.wamo.activities;

import android.content.Intent;
import android.os.Bundle;

import com.calvoria.android.wamo.activities.base.BaseActivity;
import com.calvoria.android.wamo.activities.helpers.DeepLinkHelper;
import com.calvoria.android.wamo.activities.helpers.DeepLinkItemHandler;

public class DeepLinkActivity extends BaseActivity {

	String deepLink;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DeepLinkHelper.registerHandler("item", new DeepLinkItemHandler());
		
		Intent intent = this.getIntent(); 
		deepLink = intent.getStringExtra("deep_linking_path");
		if (deepLink != null)
			DeepLinkHelper.handleDeepLink(deepLink, this);
		
		finish();
	}
	
}
