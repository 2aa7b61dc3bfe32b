/*
 * An ItemList received as a recommendation. In JSON, id holds the recommendation id and list_id
 * holds the list's own id.
 */
package com.calvoria.android.wamo.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class RecommendedItemList extends ItemList implements Serializable {
	private static final long serialVersionUID = 1L;

	@JsonIgnore
	private Integer recommendId;
	
	@JsonIgnore
	@Override
	public Integer getId(){
		return this.id;
	}
	
	@Override
	@JsonProperty("list_id")
	public void setId(Integer id){
		// The inherited id is filled from list_id, not from id.
		this.id = id;
	}
	
	@JsonIgnore
	public Integer getRecommendId(){
		return this.recommendId;
	}
	
	@JsonProperty("id")
	public void setRecommendId(Integer id){
		this.recommendId = id;
	}
}
