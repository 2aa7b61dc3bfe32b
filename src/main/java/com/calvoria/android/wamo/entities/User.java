/*
 * Holds a user's profile as exchanged with the API in JSON and stored through ORMLite, along with
 * the login token, the password fields and the follow relationships. The item-count getters return
 * 0 for a missing count, and the gender and county setters store an empty string as null.
 * updateFrom merges a freshly fetched user into this one. isCurrentUser compares this user with
 * the application's current user, and isProfileComplete checks that the main text fields are
 * filled in.
 */
package com.calvoria.android.wamo.entities;

import android.graphics.Bitmap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.entities.base.AbstractAPIEntity;
import com.calvoria.android.wamo.entities.json.BitmapSerializer;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

/**
 * User is an API entity that is used to represent a USER within the Wamo API.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@DatabaseTable
public class User extends AbstractAPIEntity implements Cloneable {

    private static final long serialVersionUID = 1L;
    /**
     * Persisted locally; updateFrom keeps the current token when the incoming one is null or
     * blank.
     */
    @JsonProperty("token")
    @DatabaseField
    private String authToken;

    @JsonProperty("first_name")
    @DatabaseField
    private String firstName;

    @JsonProperty("last_name")
    @DatabaseField
    private String lastName;

    @JsonProperty("username")
    @DatabaseField
    private String userName;

    /**
     * The item counts are nullable; their getters below return 0 in place of null.
     */
    @JsonProperty("loved_items_count")
    @DatabaseField
    private Integer loved_items_count;

    @JsonProperty("wanted_items_count")
    @DatabaseField
    private Integer wanted_items_count;

    @JsonProperty("hated_items_count")
    @DatabaseField
    private Integer hated_items_count;
    
    @JsonProperty("needed_items_count")
    @DatabaseField
    private Integer needed_items_count;

    @JsonProperty("image_url")
    @DatabaseField
    private String profilePhotoUrl;

    @JsonProperty
    @DatabaseField
    private String email;

    /**
     * The password and its confirmation have no database column; they exist only in memory and in
     * JSON.
     */
    @JsonProperty("password")
    private String password;

    @JsonProperty("password_confirmation")
    private String passwordConfirmation;

    @JsonIgnore
    private Bitmap profilePhoto;

    /**
     * Loaded eagerly by ORMLite; setLists replaces it with a HashSet.
     */
    @JsonIgnore
    @ForeignCollectionField(eager = true)
    private Collection<ItemList> lists;

    @JsonProperty("following")
    @DatabaseField
    private boolean following;

    @JsonProperty("follower")
    @DatabaseField
    private boolean follower;

    /**
     * The follower, following and public-list counts are returned as stored and can be null.
     */
    @JsonProperty("follower_count")
    @DatabaseField
    private Integer follower_count;

    @JsonProperty("following_count")
    @DatabaseField
    private Integer following_count;

    @JsonProperty("public_lists_count")
    @DatabaseField
    private Integer publicListsCount;

    /**
     * True until JSON or a stored row sets it otherwise.
     */
    @JsonProperty("can_unfollow")
    @DatabaseField
    private Boolean can_unfollow = true;

    @JsonProperty("bio")
    @DatabaseField
    private String bio;

    @JsonProperty("gender")
    @DatabaseField
    private String gender;

    @JsonProperty("county")
    @DatabaseField
    private String county;

    @JsonProperty("dob")
    @DatabaseField
    private Date dob;
    
    @JsonProperty("verified")
    @DatabaseField
    private boolean verified;
    
    /**
     * Has no annotation and no database column; updateFrom does not copy it, so it is set only
     * through setFacebookUser.
     */
    private boolean isFacebookUser = false;

    @JsonProperty("opted_in")
    @DatabaseField
    private boolean optedIn;
    

    @JsonIgnore
    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * @return first name
     */
    public String getFirstName() {
        return this.firstName;
    }

    /**
     * @param name
     */
    public void setFirstName(String name) {
        this.firstName = name;
    }

    /**
     * @return last name
     */
    public String getLastName() {
        return this.lastName;
    }

    /**
     * @param name
     */
    public void setLastName(String name) {
        this.lastName = name;
    }

    /**
     * @return username
     */
    public String getUserName() {
        return this.userName;
    }

    /**
     * @param name
     */
    public void setUserName(String name) {
        this.userName = name;
    }

    /**
     * @return email
     */
    public String getEmail() {
        return this.email;
    }

    /**
     * @param email
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @return password
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * @param password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return passwordConfirmation
     */
    public String getPasswordConfirmation() {
        return this.passwordConfirmation;
    }

    /**
     * @param passwordConfirmation
     */
    public void setPasswordConfirmation(String passwordConfirmation) {
        this.passwordConfirmation = passwordConfirmation;
    }

    /**
     * @return loved items count
     */
    @JsonIgnore
    public Integer getLovedItemsCount() {
        return loved_items_count == null ? 0 : loved_items_count;
    }

    /**
     * @return wanted items count
     */
    @JsonIgnore
    public Integer getWantedItemsCount() {
        return this.wanted_items_count == null ? 0 : wanted_items_count;
    }

    /**
     * @return hated items count
     */
    @JsonIgnore
    public Integer getHatedItemsCount() {
        return hated_items_count == null ? 0 : hated_items_count;
    }
    
    /**
     * @return needed items count
     */
    @JsonIgnore
    public Integer getNeededItemsCount() {
        return needed_items_count == null ? 0 : needed_items_count;
    }

    /**
     * @return name
     */
    public String getFullName() {
        // A null name part is joined as the text "null"; for example, first name "Ann" with no
        // last name gives "Ann null".
        return this.firstName + " " + this.lastName;
    }

    /**
     * @return TRUE if this user follows the current user
     */
    public boolean isFollowingCurrentUser() {
        // follower means this user follows the current user, while following means the current
        // user follows this user.
        return this.follower;
    }

    /**
     * set following
     */
    public void setCurrentUserFollowing(boolean following) {
        this.following = following;
    }

    /**
     * @return TRUE if following
     */
    public boolean isCurrentUserFollowing() {
        return following;
    }

    /**
     * @return TRUE if the user is the current user
     */
    public boolean isCurrentUser() {
        User currentUser = WamoApplication.instance().getCurrentUser();

        // False when the application has no current user; otherwise the ids are compared with
        // equals.
        return null != currentUser && currentUser.getId().equals(getId());
    }

    /**
     * @return follower count
     */
    public Integer getFollowerCount() {
        return follower_count;
    }

    /**
     * @return following count
     */
    public Integer getFollowingCount() {
        return following_count;
    }

    /**
     * @return public lists count
     */
    public Integer getPublicListsCount() {
        return publicListsCount;
    }

    /**
     * @return profile photo url
     */
    public String getProfilePhotoUrl() {
        return profilePhotoUrl;
    }

    @JsonIgnore
    public void setProfilePhoto(Bitmap image) {
        profilePhoto = image;
    }

    public Boolean getCanUnfollow() {
        return can_unfollow;
    }

    @JsonProperty("image")
    @JsonSerialize(using = BitmapSerializer.class)
    public Bitmap getProfilePhoto() {
        return profilePhoto;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public Date getDOB() {
        return dob;
    }

    public void setDOB(Date dob) {
        this.dob = dob;
    }

    public String getGender() {
        return this.gender == null ? "" : gender;
    }

    public void setGender(String gender) {
        // Only the empty string becomes null, and whitespace is kept. Paired with getGender,
        // setting "" then reading gives "" back.
        this.gender = gender == null || gender.length() != 0 ? gender : null;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        // Same rule as setGender: "" is stored as null, and any other value, null included, is
        // stored as given.
        this.county = county == null || county.length() != 0 ? county : null;
    }
    
    public boolean isOptedIn(){
    	return optedIn;
    }
    
    public void setOptedIn(boolean optedIn){
    	this.optedIn = optedIn;
    }

    @Override
    protected AbstractAPIEntity calculateDifferenceForUpdate(
            AbstractAPIEntity candidate) {
        // Returns null for any candidate.
        return null;
    }

    @JsonIgnore
    public ItemList[] getLists() {
        // Returns null only when lists was never set or loaded; setLists always leaves a non-null
        // set. The order of a HashSet is not fixed.
        return lists == null ? null : lists.toArray(new ItemList[lists.size()]);
    }

    @JsonIgnore
    public void setLists(ItemList[] lists) {
        // A null array gives an empty set, and entries that are equal under equals and hashCode
        // collapse into one.
        this.lists = new HashSet<ItemList>();

        if (lists != null) {
            this.lists.addAll(Arrays.asList(lists));
        }
    }
    
    /**
     * A null source changes nothing. A blank token and an empty list collection do not overwrite
     * the current ones. The other copied fields are overwritten even with null. password,
     * profilePhoto and isFacebookUser are not copied.
     */
    public void updateFrom(User user){

        if (null != user) {
        	
            if (null != user.authToken && user.authToken.trim().length() > 0) {
                this.authToken = user.authToken;
            }
            
            if (null != user.lists && user.lists.size() > 0) {
                this.lists = user.lists;
            }
            
            this.bio = user.bio;
            // The id and ETag are copied as well, so this object takes on the incoming user's
            // identity.
            this.id = user.id;
            this.firstName = user.firstName;
            this.lastName = user.lastName;
            this.userName = user.userName;
            this.profilePhotoUrl = user.profilePhotoUrl;
            this.email = user.email;
            this.ETag = user.ETag;
            this.loved_items_count = user.loved_items_count;
            this.wanted_items_count = user.wanted_items_count;
            this.hated_items_count = user.hated_items_count;
            this.needed_items_count = user.needed_items_count;
            this.following = user.following;
            this.follower = user.follower;
            this.follower_count = user.follower_count;
            this.following_count = user.following_count;
            this.can_unfollow = user.can_unfollow;
            this.bio = user.bio;
            this.dob = user.dob;
            this.gender = user.gender;
            this.county = user.county;   
            this.optedIn = user.optedIn;
            this.verified = user.verified;
            this.publicListsCount = user.publicListsCount;
        }
    }

    private Boolean isEachFieldPopulated(String[] toCheck) {
        for (String check : toCheck) {

            // A null or whitespace-only value counts as missing, and the check stops at the first
            // one found.
            if (null == check || check.trim().length() == 0) {
                return false;
            }
        }

        return true;
    }

    @JsonIgnore
    public boolean isProfileComplete() {
        // For example, a user with every field filled but bio set to "   " is not complete.
        String[] toCheck = new String[]{
                firstName,
                lastName,
                userName,
                email,
                bio,
                profilePhotoUrl
        };

        return isEachFieldPopulated(toCheck);
    }

    public Boolean isVerified() {
        return verified;
    }

    public void setVerified(Boolean verified) {
        this.verified = verified;
    }

    public void setFacebookUser(boolean facebookUser) {
        isFacebookUser = facebookUser;
    }

    @JsonIgnore
    public boolean isFacebookUser() {
        return isFacebookUser;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Widens clone to public and returns whatever the superclass clone produces.
        return super.clone();
    }
}
