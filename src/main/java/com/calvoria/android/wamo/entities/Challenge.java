/*
 * Holds a challenge as read from and written to JSON with Jackson, leaving out null fields when it
 * is written. Beside the plain text fields, it tracks an optional brand, an optional fulfilment
 * criterion and a three-state entered flag. calculateDifferenceForUpdate compares only the title,
 * description and url with another challenge. clone gives a shallow copy.
 */
package com.calvoria.android.wamo.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.calvoria.android.wamo.entities.base.AbstractAPIEntity;

import java.io.Serializable;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Challenge extends AbstractAPIEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@JsonProperty
	private String title;

	@JsonProperty("image_url")
	private String imageUrl;

	/**
	 * The JSON key is "summary", not "description".
	 */
	@JsonProperty("summary")
	private String description;

	@JsonProperty("url")
	private String url;

	/**
	 * Set only by setBrand, so it records that a brand was assigned, even a null one, while
	 * hasBrand records that the brand is non-null.
	 */
	@JsonIgnore
	private boolean hasBrandProperty;

	@JsonProperty("brand")
	private String brand;
	
	@JsonProperty("list_fulfilment_criterion")
	private FulfilmentCriterion fulfilmentCriterion;
	
	/**
	 * Boolean rather than boolean so that an absent value stays null, which isOldReward reads as
	 * the old reward form.
	 */
	@JsonProperty("entered")
	private Boolean entered;

	@JsonIgnore
	public boolean hasBrandProperty() {
		return hasBrandProperty;
	}

	@JsonIgnore
	public boolean hasBrand() {
		return brand != null;
	}
	
	@JsonIgnore 
	public boolean hasFulfilmentCriterion() {
		return fulfilmentCriterion != null;
	}

	public String getTitle() {
		return title;
	}

	public Challenge setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public Challenge setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		hasBrandProperty = true;
		this.brand = brand;
	}
	
	public Boolean getEntered() {
		return entered;
	}

	public void setEntered(Boolean entered) {
		this.entered = entered;
	}
	
	public boolean isOldReward() {
		return entered == null;
	}
	
	public FulfilmentCriterion getFulfilmentCriterion() {
		return fulfilmentCriterion;
	}

	/**
	 * Each compared field is copied into the delta only when this value is non-null and differs
	 * from the candidate's; an equal or null value becomes null. For a candidate of another type,
	 * an empty delta is returned and hasChanges is not touched.
	 */
	@Override
	protected Challenge calculateDifferenceForUpdate(AbstractAPIEntity candidate) {
		Challenge delta = new Challenge();

		if (sameType(candidate)) {
			Challenge candidateReward = (Challenge) candidate;
			String changesList = "";
			delta.title = title != null && title.equals(candidateReward.title) ? null : title;
			changesList += delta.title;
			delta.description = description != null && description.equals(candidateReward.description) ? null : description;
			changesList += delta.description;
			delta.url = url != null && url.equals(candidateReward.url) ? null : url;
			changesList += delta.url;

			// Example: title "A" equal to the candidate's, description "x" against "y", url null
			// gives "null" + "x" + "null"; after removing "null" the text is "x", so hasChanges is
			// true.
			delta.hasChanges = changesList.replace("null", "").trim().length() > 0;
		}

		return delta;
	}

	/**
	 * The copy is shallow; if super.clone throws, the stack trace is printed and null is returned.
	 */
	@Override
	public Object clone() {
		Object clone = null;
		try {
			clone = super.clone();

		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}
}
