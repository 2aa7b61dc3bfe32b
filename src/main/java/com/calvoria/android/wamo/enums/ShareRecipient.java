/*
 * Classifies a package name by substring into a share target, checking email, twitter, mms, then
 * facebook, and falling back to OTHER.
 */
package com.calvoria.android.wamo.enums;

public enum ShareRecipient {
   TWITTER, EMAIL, FACEBOOK, SMS, OTHER;

   public static ShareRecipient supportedRecipient(String intentPackage) {
		// Checks run in order, so a name containing both "twitter" and "mms" gives TWITTER.
		return(intentPackage.contains("android.email") ? EMAIL :
			intentPackage.contains("twitter") ? TWITTER :
				intentPackage.contains("mms") ? SMS :
					intentPackage.contains("facebook") ? FACEBOOK : OTHER);
   }
}
