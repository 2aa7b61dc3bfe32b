/*
 * Three recommendation groups, each bundling a view id, a string resource id for its name, a
 * numeric loader id and an API path component string. havingViewId maps a view back to its group
 * by scanning the constants.
 */
package com.calvoria.android.wamo.enums;

import com.calvoria.android.wamo.R;

public enum RecommendedConnectionType {

   BRANDS(R.id.recommended_brands, R.string.recommended_brands, 100000000, "recommended_brands"),
   COMMUNITIES(R.id.recommended_communities, R.string.recommended_communities, 110000000, "recommended_communities"),
   PEOPLE(R.id.recommended_people, R.string.recommended_people, 120000000, "recommended_people");

   private final int viewId;
   private final int name;
   private final int loaderUID;
   private final String api_component;

   private RecommendedConnectionType(int viewId, int name, int loaderUID, String api_component) {
      this.viewId = viewId;
      this.name = name;
      this.loaderUID = loaderUID;
      this.api_component = api_component;
   }

   /**
    * Returns a string resource id, not the text itself.
    */
   public int getNameId() { return name; }

   public int getLoaderUID() { return loaderUID; }

   /**
    * Returns the first match in declaration order; a view id held by no group gives null.
    */
   public static RecommendedConnectionType havingViewId(int viewId) {
      for (RecommendedConnectionType connection : values()) {
         if (connection.viewId == viewId) return connection;
      }
      return null;
   }

   public String getApiComponent() { return api_component; }

   /**
    * Pairs with havingViewId: for every constant, havingViewId(getViewId()) returns that constant,
    * as long as the three view ids stay distinct.
    */
   public int getViewId() { return viewId; }
}
