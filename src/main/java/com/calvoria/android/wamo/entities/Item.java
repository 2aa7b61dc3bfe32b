/*
 * Represents an item that is both mapped to JSON with Jackson and stored as a database row with
 * ORMLite. It holds the ids of the lists containing it, a rating, four per-emotion counters, the
 * most recent comment with a comment count, and an in-memory bitmap. The emotion counters arrive
 * from JSON through private setters and are then changed locally with incrementEmotionCount and
 * decrementEmotionCount. updateFrom copies the fields from a fresher instance into this one, and
 * clone returns a copy whose list-id set can change independently of the original.
 */
package com.calvoria.android.wamo.entities;

import android.graphics.Bitmap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.calvoria.android.wamo.entities.base.AbstractAPIEntity;
import com.calvoria.android.wamo.entities.interfaces.IRecommendable;
import com.calvoria.android.wamo.entities.json.BitmapSerializer;
import com.calvoria.android.wamo.entities.json.RatingDeserializer;
import com.calvoria.android.wamo.entities.json.RatingSerializer;
import com.calvoria.android.wamo.enums.Rating;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;

@JsonRootName("item")
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@DatabaseTable
public class Item extends AbstractAPIEntity implements Serializable, IRecommendable {
	private static final long serialVersionUID = 1L;

	/**
	 * A set, so adding the same list id twice keeps a single entry.
	 */
	@JsonProperty("list_ids")
	private HashSet<Integer> listIds = new HashSet<Integer>();

	@JsonProperty
	@JsonDeserialize(using = RatingDeserializer.class)
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL, using = RatingSerializer.class)
	@DatabaseField
	private Rating rating;

	/**
	 * ALWAYS overrides the class-level NON_NULL, so a null price is still written to JSON.
	 */
	@JsonProperty
	@JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
	@DatabaseField
	private String price;

	@JsonProperty("image_url")
	@DatabaseField
	private String imageUrl;

	@JsonProperty("user_id")
	@DatabaseField
	private Integer userId;

	@JsonProperty("owner_name")
	private String ownerName;

	@JsonProperty("owner_image_url")
	private String ownerProfileImageUrl;

	@JsonIgnore
	@DatabaseField
	private boolean bought;

	@JsonProperty("most_recent_comment")
	@DatabaseField(persisterClass = CommentPersister.class)
	private Comment most_recent_comment;

	/**
	 * Number of users that want this item.
	 */
	@JsonIgnore
	@DatabaseField
	private long wantsCount;

	/**
	 * Number of users that need this item.
	 */
	@JsonIgnore
	@DatabaseField
	private long needsCount;

	/**
	 * Number of users that love this item.
	 */
	@JsonIgnore
	@DatabaseField
	private long lovesCount;

	/**
	 * Number of users that hate this item.
	 */
	@JsonIgnore
	@DatabaseField
	private long hatesCount;

	@JsonProperty
	@DatabaseField
	private String description;

	@JsonProperty
	@DatabaseField
	private String location;

	@JsonProperty
	@DatabaseField
	private String title;

	@JsonProperty("comments_count")
	private Integer commentsCount;

	@JsonProperty("url")
	@DatabaseField
	private String url;

	/**
	 * ORMLite loads this collection together with the item; it is never read from or written to
	 * JSON.
	 */
	@ForeignCollectionField(eager = true)
	@JsonIgnore
	private Collection<ItemList_Item> lists;

	/**
	 * Transient, so Java serialization skips it; in JSON it goes out as "image" through getImage
	 * and BitmapSerializer.
	 */
	@JsonIgnore
	private transient Bitmap image;

	@JsonProperty("recommendation_count")
	private String sharedCount;

	/**
	 * Get the rating for this item
	 */
	public Rating getRating() {
		return rating;
	}
	
	/**
	 * Set the rating on this item
	 * @param rating
	 */
	public Item setRating(Rating rating) {
		this.rating = rating;
		return this;
	}

	@JsonProperty("image")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL, using = BitmapSerializer.class)
	public Bitmap getImage() {
		return image;
	}

	@JsonIgnore
	public Item setImage(Bitmap image) {
		this.image = image;
		return this;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public Item setTitle(String title) {
		this.title = title;
		return this;
	}

	public void addToList(ItemList list) {
		listIds.add(list.getId());
	}

	public void addToList(int listId) {
		listIds.add(listId);
	}

	public void removeFromList(ItemList list) {
		listIds.remove(list.getId());
	}

	/**
	 * Replaces the set instead of clearing it, so a set obtained earlier from getListIds keeps its
	 * old ids.
	 */
	public void removeAllLists() {
		listIds = new HashSet<Integer>();
	}

	/**
	 * Returns the live set, so changes the caller makes to it change this item.
	 */
	public HashSet<Integer> getListIds() {
		return listIds;
	}
	
	@Override
	public String getImageUrl() {
		return imageUrl;
	}

	public Item setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
		return this;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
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

	public String getPrice() {
		return price;
	}

	/**
	 * Pads a price with one decimal digit to two digits, then drops a ".00" ending. Examples:
	 * "12.5" gives dotIndex 2 and length 4, so it becomes "12.50"; "12.0" becomes "12.00" and then
	 * "12"; ".5" has dotIndex 0 and stays as it is.
	 */
	public void setPrice(String price) {
		if (price == null) {
			this.price = null;
		} else {

			int dotIndex = price.indexOf(".");
			int len = price.length();
			if (dotIndex > 0 && len - dotIndex == 2) {
				price += "0";
			}
			this.price = price.endsWith(".00") ? price.substring(0, price.length() - 3) : price;
		}
	}

	/**
	 * Get the count of a particular emotion on this item.
	 */
	@JsonIgnore
	public long getEmotionCount(Rating rating) {
		// Any Rating outside the four cases leaves the result at 0; a null rating throws
		// NullPointerException at the switch.
		long result = 0;

		switch (rating) {
		case WANT:
			result = getWantsCount();
			break;
		case NEED:
			result = getNeedsCount();
			break;
		case LOVE:
			result = getLovesCount();
			break;
		case HATE:
			result = getHatesCount();
			break;
		}
		return result;
	}

	/**
	 * Increment the count of the given emotion on this item.
	 */
	@JsonIgnore
	public void incrementEmotionCount(Rating rating) {
		switch (rating) {
		case WANT:
			setWantsCount(getWantsCount() + 1);
			break;
		case NEED:
			setNeedsCount(getNeedsCount() + 1);
			break;
		case LOVE:
			setLovesCount(getLovesCount() + 1);
			break;
		case HATE:
			setHatesCount(getHatesCount() + 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Decrement the count of the given emotion on this item.
	 */
	@JsonIgnore
	public void decrementEmotionCount(Rating rating) {
		// Has no lower bound, so a count of zero becomes -1.
		switch (rating) {
		case WANT:
			setWantsCount(getWantsCount() - 1);
			break;
		case NEED:
			setNeedsCount(getNeedsCount() - 1);
			break;
		case LOVE:
			setLovesCount(getLovesCount() - 1);
			break;
		case HATE:
			setHatesCount(getHatesCount() - 1);
			break;
		default:
			break;
		}
	}

	/**
	 * The getters are ignored by JSON while the setters carry the JSON names, so the counts are
	 * read from the server but never written back.
	 */
	@JsonIgnore
	private long getLovesCount() {
		return lovesCount;
	}

	@JsonProperty("loves_count")
	private void setLovesCount(long lovesCount) {
		this.lovesCount = lovesCount;
	}

	@JsonIgnore
	private long getHatesCount() {
		return hatesCount;
	}

	@JsonProperty("hates_count")
	private void setHatesCount(long hatesCount) {
		this.hatesCount = hatesCount;
	}

	@JsonIgnore
	private long getWantsCount() {
		return wantsCount;
	}

	@JsonProperty("wants_count")
	private void setWantsCount(long wantsCount) {
		this.wantsCount = wantsCount;
	}

	@JsonIgnore
	private long getNeedsCount() {
		return needsCount;
	}

	@JsonProperty("needs_count")
	private void setNeedsCount(long needsCount) {
		this.needsCount = needsCount;
	}

	/**
	 * Uses the whole item as the delta when the candidate has the same type; otherwise an empty
	 * new Item is returned and hasChanges is not set.
	 */
	@Override
	protected Item calculateDifferenceForUpdate(AbstractAPIEntity itemCandidate) {
		Item delta = new Item();

		if (sameType(itemCandidate)) {
			hasChanges = true;
			delta = this;
		}
		return delta;
	}

	public boolean isAddedToList(ItemList list) {
		return listIds.contains(list.getId());
	}

	@JsonIgnore
	public String getOwnerProfileImageUrl() {
		return ownerProfileImageUrl;
	}

	public void setOwnerProfileImageUrl(String ownerProfileImageUrl) {
		this.ownerProfileImageUrl = ownerProfileImageUrl;
	}

	@JsonIgnore
	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	@Override
	@JsonIgnore
	public Object clone() {
		Object clone = null;
		try {
			// The shallow copy would share the list-id set, so the set is cloned; the bitmap,
			// comment and lists stay shared.
			clone = super.clone();

			Item item = (Item) clone;
			item.listIds = (HashSet<Integer>) listIds.clone();

		} catch (CloneNotSupportedException e) {
			// On failure, null is returned.
			e.printStackTrace();
		}
		return clone;
	}

	@JsonIgnore
	public boolean hasUrl() {
		return getUrl() != null && getUrl().length() > 0;
	}

	/**
	 * Needs a non-null userId, or it throws NullPointerException.
	 */
	@JsonIgnore
	public boolean isOwnedBy(User user) {
		return userId.equals(user.getId());
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	@JsonIgnore
	public Comment getComment() {
		// Stores a placeholder Comment the first time, so it never returns null and later calls
		// return the same instance.
		if (most_recent_comment == null) {
			most_recent_comment = new Comment(null,null);
		}
		return most_recent_comment;
	}

	@JsonIgnore
	public void addNewComment(Comment comment) {
		this.most_recent_comment = comment;
		this.commentsCount = getCommentsCount() + 1;
	}

	@JsonIgnore
	public Integer getCommentsCount() {
		// Writes 0 back into the field, so later reads see 0 rather than null.
		if (commentsCount == null) {
			commentsCount = 0;
		}
		return commentsCount;
	}

	@JsonIgnore
	public boolean isBought() {
		return bought;
	}

	/**
	 * The server value is read from JSON, while isBought is ignored so it is never written back.
	 */
	@JsonProperty("bought")
	public void setBought(boolean bought) {
		this.bought = bought;

	}

	@JsonIgnore
	public Item updateFrom(Item item) {
		// Keeps the current lists unless the incoming item has at least one.
		if (item.lists != null && item.lists.size() > 0) {
			this.lists = item.lists;
		}

		// listIds, location, the owner fields, the emotion counters and the bitmap are not copied;
		// this instance is returned so calls can be chained.
		this.id = item.id;
		this.title = item.title;
		this.userId = item.userId;
		this.rating = item.rating;
		this.description = item.description;
		this.price = item.price;
		this.imageUrl = item.imageUrl;
		this.url = item.url;
		this.bought = item.bought;
		this.sharedCount = item.sharedCount;
		this.commentsCount = item.commentsCount;
		this.most_recent_comment = item.most_recent_comment;

		return this;
	}

	@JsonIgnore
	public boolean hasBeenRated() {
		return getRating() != null;
	}

	public String getSharedCount() {
		return this.sharedCount;
	}
	
	public void setSharedCount(String sharedCount) {
		this.sharedCount = sharedCount;
	}
}
