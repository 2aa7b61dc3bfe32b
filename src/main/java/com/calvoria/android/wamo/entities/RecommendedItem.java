/*
 * An Item received as a recommendation. In JSON, id holds the recommendation's own id and item_id
 * holds the item's id. The sender falls back to the item's owner when no sender is given.
 */
package com.calvoria.android.wamo.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class RecommendedItem extends Item implements Serializable {
	private static final long serialVersionUID = 1L;

	@JsonIgnore
	private String itemOwner;
	
	@JsonIgnore
	private String sender;
	
	@JsonIgnore
	private Integer recommendId;
	
	@JsonIgnore
	@Override
	public Integer getId(){
		// Marked JsonIgnore, so only the setter below maps the inherited id, under the name
		// item_id.
		return this.id;
	}
	
	@Override
	@JsonProperty("item_id")
	public void setId(Integer id){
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
	
	@JsonIgnore
	public String getItemOwner(){
		return this.itemOwner;
	}
	
	@JsonIgnore
	public String getSender(){
		// Falls back to the owner's username when the sender is null or empty.
		return sender != null && !sender.isEmpty() ? this.sender : this.itemOwner;
	}
	
	@JsonProperty("username")
	public void setItemOwner(String owner){
		this.itemOwner = owner;
	}
	
	@JsonProperty("sender")
	public void setSenderId(String sender){
		this.sender = sender;
	}
}
