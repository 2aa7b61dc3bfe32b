/*
 * Holds a list fulfilment criterion (title, item count and id) mapped from JSON with Jackson,
 * leaving out null fields when it is written.
 */
package com.calvoria.android.wamo.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.calvoria.android.wamo.entities.base.AbstractAPIEntity;

import java.io.Serializable;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class FulfilmentCriterion extends AbstractAPIEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@JsonProperty
	private String title;
	
	@JsonProperty("item_count")
	private Integer item_count;
	
	@JsonProperty("id")
	private Integer id;
	
	public String getTitle() {
		return title;
	}
	
	/**
	 * Does no comparison: it marks this instance as changed and returns it as the delta, whatever
	 * the candidate is.
	 */
	@Override
	protected FulfilmentCriterion calculateDifferenceForUpdate(
			AbstractAPIEntity candidate) {
		hasChanges = true;
		return this;
	}

	/**
	 * Shallow copy; if super.clone throws, the stack trace is printed and null is returned.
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
