/*
 * Represents a list that is read from and written to the API as JSON and also stored locally
 * through ORMLite, with its items held as ItemList_Item join rows. Visibility is kept in two
 * nullable Boolean flags. The make methods set these flags together, and the is checks default
 * them to false before reading them. Assigning items through setItems or addItems works on the
 * database straight away: persisted join rows are deleted, incoming items are matched to stored
 * Items by API id, and a join row is created or updated for each item.
 * calculateDifferenceForUpdate builds a partial ItemList that holds only the fields that changed.
 */
package com.calvoria.android.wamo.entities;

import android.graphics.Bitmap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.entities.base.AbstractAPIEntity;
import com.calvoria.android.wamo.entities.interfaces.IRecommendable;
import com.calvoria.android.wamo.entities.json.BitmapSerializer;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Entity used to represent a list
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@DatabaseTable
public class ItemList extends AbstractAPIEntity implements IRecommendable {

    private static final long serialVersionUID = 1L;
    /**
     * Column names given to the user and homeStream fields below; they are public so they can be
     * used when building queries on those columns.
     */
    public static final String USER_COLUMN = "owner";
    public static final String HOME_STREAM_COLUMN = "home_stream";

    @JsonProperty("title")
    @DatabaseField
    private String title;

    @JsonProperty("items_count")
    @DatabaseField
    private Integer itemsCount;

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Returns 0 when no count has been set from JSON or from the stored row.
     */
    @JsonIgnore
    public int getItemsCount() {
        return itemsCount == null ? 0 : itemsCount;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @JsonProperty("description")
    @DatabaseField
    private String description;

    @JsonProperty("image_url")
    @DatabaseField
    private String imageUrl;

    @JsonProperty("public")
    @DatabaseField
    private Boolean isPublic;

    @JsonProperty("group")
    @DatabaseField
    private Boolean isGroup;

    /**
     * Exists only in JSON and has no database column; the make methods, initaliseBooleans and
     * updateFrom all reset it to false.
     */
    @JsonProperty("gift")
    private Boolean isGift;

    @JsonProperty("user_id")
    @DatabaseField
    private Integer userId;

    @JsonIgnore
    @DatabaseField
    private String username;

    /**
     * JSON only, with no database column; it stays 0 until it is set.
     */
    @JsonProperty("challenge_id")
    private int challengeId;

    /**
     * the recommendation recipients
     */
    @JsonProperty("recommendation_recipients")
    private int[] recommendationRecipients;

    /**
     * Owner row. With foreignAutoCreate, ORMLite inserts a User that has no id yet when this list
     * is created. With foreignAutoRefresh, the User is loaded whenever the list is read.
     */
    @JsonIgnore
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true,
            columnName = USER_COLUMN, canBeNull = true)
    private User user;

    /**
     * Persisted in its own named column but never sent or read as JSON.
     */
    @JsonIgnore
    @DatabaseField(columnName = HOME_STREAM_COLUMN)
    private boolean homeStream = false;

    @JsonIgnore
    private Bitmap image;

    /**
     * Join rows to Items, loaded eagerly when the list is read. addItems replaces this collection
     * with a new ArrayList that holds the old rows followed by the new ones.
     */
    @JsonIgnore
    @ForeignCollectionField(eager = true)
    private Collection<ItemList_Item> items = new ArrayList<ItemList_Item>();

    /**
     * Field that indicates whether the current user follows this list or
     * not, this field is not persisted to the database
     */
    @JsonIgnore
    private boolean currentUserFollowsList = false;

    /**
     * Field that indicates whether the current user follows this
     * list owner or not, this field is not persisted to the database
     */
    @JsonIgnore
    private boolean currentUserFollowsOwner = false;

    public ItemList() {
        super();
    }

    /**
     * @return bitmap
     */
    @JsonProperty("image")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL, using = BitmapSerializer.class)
    public Bitmap getImage() {
        return this.image;
    }

    /**
     * @param bitmap
     */
    @JsonIgnore
    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    /**
     * Each mode method sets all three flags, so afterwards exactly one of isPublic, isGroup and
     * isPrivate returns true.
     */
    public void makePrivate() {
        isPublic = false;
        isGroup = false;
        isGift = false;
    }

    public void makePublic() {
        isPublic = true;
        isGroup = false;
        isGift = false;
    }

    public void makeGroup() {
        isPublic = false;
        isGroup = true;
        isGift = false;
    }

    /**
     * @return array
     */
    @JsonProperty("items")
    public Item[] getItems() {
        // Unwraps each join row into its Item, in the collection's iteration order; an empty
        // collection gives an empty array.
        ArrayList<Item> itemSet = new ArrayList<Item>();

        for (ItemList_Item item : items) {
            itemSet.add(item.getItem());
        }

        return itemSet.toArray(new Item[itemSet.size()]);
    }

    /**
     * @param items
     */
    @JsonProperty("items")
    public void setItems(Item[] items) {
        // Replaces the whole item set. Join rows that already have a generated id (above 0) are
        // deleted from the database first. The in-memory collection is then cleared, and addItems
        // adds and saves the new items. Rows with id 0 were never saved, so they are only dropped
        // from memory.
        Dao<ItemList_Item, Integer> dao = null;

        try {
            dao = WamoApplication.instance().getDbHelper().getDao(ItemList_Item.class);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        for (ItemList_Item item : this.items) {
            try {
                if (item.getDatabaseId() > 0) {
                    dao.delete(item);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        this.items.clear();
        addItems(items);
    }

    @JsonIgnore
    public void addItems(Item[] items) {
        // Starts from a copy of the current rows, so new rows are appended to the existing ones.
        ArrayList<ItemList_Item> newitems = new ArrayList<ItemList_Item>();
        newitems.addAll(this.items);
        Dao<ItemList_Item, Integer> dao = null;
        Dao<Item, Integer> itemDao = null;

        try {
            dao = WamoApplication.instance().getDbHelper().getDao(ItemList_Item.class);
            itemDao = WamoApplication.instance().getDbHelper().getDao(Item.class);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        for (Item item : items) {
            try {
                // Looks up a stored Item by its API id. If one exists, it is refreshed from the
                // incoming data and used in its place, so the join row points at the existing Item
                // row.
                List<Item> storedItems = itemDao.queryBuilder().where().eq("api_id", item.getId()).query();
                Item storedItem = storedItems.isEmpty() ? null : storedItems.get(0);

                if (storedItem != null) {
                    storedItem.updateFrom(item);
                    item = storedItem;
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }

            ItemList_Item listItem = new ItemList_Item().setList(this).setItem(item);

            newitems.add(listItem);

            if (dao != null) {
                try {
                    // A failure here is printed, and the row is still kept in the in-memory
                    // collection.
                    dao.createOrUpdate(listItem);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            
        }
        
        this.items = newitems;
    }

    /**
     * @return description
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * @param description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return url
     */
    @Override
	@JsonIgnore
    public String getImageUrl() {
        return this.imageUrl;
    }

    /**
     * @param url
     */
    public void setImageUrl(String url) {
        this.imageUrl = url;
    }

    /**
     * @return TRUE if public not group, else FALSE
     */
    @JsonIgnore
    public Boolean isPublic() {
        initaliseBooleans();

        // With both the public and the group flags true, as JSON can deliver, this method, isGroup
        // and isPrivate all return false.
        return isPublic && !isGroup;
    }

    /**
     * @return TRUE if group not public, else FALSE
     */
    @JsonIgnore
    public Boolean isGroup() {
        initaliseBooleans();
        return !isPublic && isGroup;
    }

    /**
     * @return TRUE if private
     */
    @JsonIgnore
    public Boolean isPrivate() {
        initaliseBooleans();
        return !isPublic && !isGroup;
    }

    /**
     * Replaces null flags with false so the unboxing in the is checks works. It also clears isGift
     * on every call, so even a read-only check changes that field.
     */
    private void initaliseBooleans() {
        if (null == isPublic) {
            isPublic = false;
        }

        if (null == isGroup) {
            isGroup = false;
        }

        isGift = false;
    }

    @Override
    protected ItemList clone() throws CloneNotSupportedException {
        return (ItemList) super.clone();
    }

    @Override
    protected ItemList calculateDifferenceForUpdate(
            AbstractAPIEntity candidate) {
        ItemList partialOne = new ItemList();

        // collects the changed values; anything besides "null" marks a change
        String nullTestString = "";

        if (sameType(candidate)) {

            ItemList asList = (ItemList) candidate;

            // Holds the local title only when it is non-null and differs from the candidate's;
            // otherwise null, which appends the text "null" to nullTestString.
            String titleDifference = title == null || title.equals(asList.title) ? null : title;
            partialOne.title = titleDifference;
            nullTestString = nullTestString + titleDifference;

            // A description that is null locally is sent as an empty string, which clears it, when
            // the candidate has a non-empty one. A non-null local description is sent whenever it
            // differs.
            if (description == null) {

                if (asList.description != null && asList.description.length() > 0) {

                    partialOne.description = "";
                    partialOne.hasChanges = true;

                }

            } else if (!description.equals(asList.description)) {

                partialOne.description = description;
                partialOne.hasChanges = true;

            }

            // Compares the computed visibility of both lists, not the raw flags, so a null flag
            // and a false flag count as equal.
            if (isPublic() != asList.isPublic()) {

                partialOne.isPublic = isPublic();
                partialOne.hasChanges = true;

            }

            if (isGroup() != asList.isGroup()) {

                partialOne.isGroup = isGroup();
                partialOne.hasChanges = true;

            }

            // The image is always carried over. Example: title "Shoes" changed with no image gives
            // "Shoesnull", which becomes "Shoes" once "null" is removed, so hasChanges is true. An
            // unchanged title with no image gives "nullnull", which becomes "", so no change is
            // recorded here.
            partialOne.image = image;
            nullTestString = nullTestString + image;
            partialOne.hasChanges = partialOne.hasChanges || nullTestString.replace("null", "").trim().length() > 0;
        }

        return partialOne;
    }

    public boolean isOwnedBy(User currentUser) {
        // getUserId returns 0 for a missing owner id, so the comparison runs against 0 in that
        // case.
        return currentUser.getId().equals(getUserId());
    }

    @JsonIgnore
    public boolean getCurrentUserFollowsList() {
        return currentUserFollowsList;
    }

    @JsonIgnore
    public boolean getCurrentUserFollowsOwner() {
        return currentUserFollowsOwner;
    }

    /**
     * Follow flags come from JSON only and are not persisted; both default to false.
     */
    @JsonProperty("following_list")
    public void setCurrentUserFollowsList(Boolean following) {
        this.currentUserFollowsList = following;
    }

    @JsonProperty("following_owner")
    public void setCurrentUserFollowsOwner(Boolean following) {
        this.currentUserFollowsOwner = following;
    }

    @JsonIgnore
    public User getUser() {
        return user;
    }

    @JsonIgnore
    public ItemList setUser(User user) {
        this.user = user;
        return this;
    }

    @JsonIgnore
    public boolean isHomeStream() {
        return homeStream;
    }

    @JsonIgnore
    public ItemList setHomeStream(boolean homeStream) {
        this.homeStream = homeStream;
        return this;
    }

    public Integer getUserId() {
        // Returns 0 when no owner id is known.
        return userId == null ? 0 : userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    @JsonIgnore
    public void updateFrom(ItemList list) {
        if (list.user != null) {
            this.user = list.user;
        }

        this.userId = list.userId;
        this.title = list.title;
        this.description = list.description;
        this.isPublic = list.isPublic();
        this.isGroup = list.isGroup();
        this.isGift = false;
        this.imageUrl = list.imageUrl;
        this.itemsCount = list.itemsCount;
    }

    @JsonIgnore
    public String getUsername() {
        return username;
    }

    /**
     * Read from JSON and persisted, but its getter is marked JsonIgnore.
     */
    @JsonProperty("username")
    public void setUsername(String username) {
        this.username = username;
    }

    @JsonIgnore
    public int[] getCurrentListRecommendations() {
        // Returns the stored array itself, or null when none was set.
        return recommendationRecipients;
    }

    @JsonIgnore
    public void setCurrentListRecommendations(int[] recommends) {
        recommendationRecipients = recommends;
    }

    public int getChallengeId() {
        return challengeId;
    }

    public void setChallengeId(int challengeId) {
        this.challengeId = challengeId;
    }
}
