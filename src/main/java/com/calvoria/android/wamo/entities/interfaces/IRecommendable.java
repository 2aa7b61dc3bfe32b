/*
 * Exposes an id, a title and an image URL through three getters.
 */
package com.calvoria.android.wamo.entities.interfaces;

public interface IRecommendable {

   public Integer getId();

   public String getTitle();

   public String getImageUrl();
}
