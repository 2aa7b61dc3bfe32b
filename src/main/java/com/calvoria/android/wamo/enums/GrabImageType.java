/*
 * Two kinds, each holding a capitalised label in a package-private field.
 */
package com.calvoria.android.wamo.enums;

public enum GrabImageType {
   DOWNLOADED("Downloaded"),
   EMBEDDED("Embedded");

   final String type;

   private GrabImageType(String type) {
      this.type = type;
   }
}
