/*
 * Three filters, each carrying a string: empty for ALL, "true" for OWN, "false" for OTHER.
 */
package com.calvoria.android.wamo.enums;

public enum EmotionListType {
   ALL(""),
   OWN("true"),
   OTHER("false");

   private final String type;

   EmotionListType(String type) {
      this.type = type;
   }

   public String getType() {
      return type;
   }
}
