package com.calvoria.android.wamo.entities;

import android.graphics.Bitmap;

public class GrabImage {

	private final String url;
	/** The actual image if it exists. */
	private Bitmap image;

	/** If the image is less that this, it is probably not a real image */
	public static final int MINIMUM_DIMENSION = 160;

	public GrabImage(String url, Bitmap image) {
		this.url = url;
		this.image = image;
	}

	public String getUrl() {
		return url;
	}

	public Bitmap getImage() {
		return image;
	}
	
	public void setImage(Bitmap image) {
		this.image = image;
	}

	
	public static boolean isLowResImage(Bitmap image) {
		// Either side under 160 px makes the image low-res, so 640x120 counts as low-res. The
		// image must not be null.
		return image.getWidth() < MINIMUM_DIMENSION || image.getHeight() < MINIMUM_DIMENSION; 
	}
	
	public static boolean isEmbededImage(String characterSequence) {
		// Matches inline data URIs only. The argument must not be null.
		return characterSequence.startsWith("data:image");
	}


}
