/*
 * An abstract holder for one shared int constant, valued 1.
 */
package com.calvoria.android.wamo.enums;

public abstract class CustomIntentResult {

   public static final int NO_IMAGES_AVAILABLE = 1;
}
