package com.calvoria.android.wamo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * A static class which provides helper utilities for images.
 */
public class ImageUtil
{
	/**
	 * Converts a base64 encoded image to an Android bitmap
	 * @param imageInBase64 a string containing a base64 encoded image
	 * @return a bitmap built from the base64 string.
	 * 
	 * If the conversion throws for whatever reason then a 1x1 pixel transparent
	 * bitmap is returned
	 */
	public static Bitmap loadFromBase64(String imageInBase64)
	{
		Bitmap bitmap;
		// A null, malformed or non-base64 input throws here and falls back to the 1x1 bitmap.
		try
		{
			// Have to remove the image prefix to ensure that the image decodes properly
			// For example: data:image/jpeg;base64,
			byte[] imageByteArray = Base64.decode(
				imageInBase64.replace("data:image/jpeg;base64,", "").getBytes(),
				Base64.DEFAULT);
			// Only the JPEG data-URI prefix is stripped; other prefixes reach the decoder as they
			// are. decodeByteArray returns null rather than throwing when the bytes are not an
			// image.
			bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
		}
		catch(Exception exc)
		{
			// Default to a 1x1 pixel bitmap if the image cannot be parsed
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}
		
		return bitmap;
	}
}
