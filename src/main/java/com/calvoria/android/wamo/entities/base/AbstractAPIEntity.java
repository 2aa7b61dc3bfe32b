package com.calvoria.android.wamo.entities.base;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Basic entity bean enforcing to have 'id' property (e.g. as primary key in REST API scheme)
 * This entity in fact is used by DAO
 * 
 */
public abstract class AbstractAPIEntity implements Serializable, Cloneable {

   /**
    * ETag arrives from JSON under the name "ETAG" but is never written back, because its getter is
    * ignored by Jackson.
    */
   @JsonIgnore
   private static final long serialVersionUID = 1L;

   // == database columns
   public static final String API_ID_COLUMN = "api_id";
   /**
    * databaseId is the local generated primary key; id below is the server's id, stored unique in
    * the api_id column.
    */
   @JsonIgnore
   @DatabaseField(generatedId = true)
   protected int databaseId;
   @DatabaseField(columnName = API_ID_COLUMN, unique = true)
   @JsonIgnore
   protected Integer id;
   @DatabaseField
   @JsonIgnore
   protected String ETag;
   @JsonIgnore
   private AbstractAPIEntity originalState; // will be kept as untouched entity (in case of check for changes is done)
   @JsonIgnore
   protected boolean hasChanges = false;

   /**
    * Sets original state - untouched state of entity
    * Usually should be called once after entity is populated from outside
    */
   public void trackChanges() {
      // If clone throws, originalState keeps its previous value, which is null before the first
      // successful call.
      try {
         hasChanges = false;
         // From here on, getChanges and hasChanges compare against this copy.
         originalState = (AbstractAPIEntity) this.clone();
      } catch (CloneNotSupportedException e) {
         // in case entity will not be cloned, just keep original
      }
   }

   /**
    * Gets changed entity (only fields with some changes)
    * 
    * @return entity with only changed fields populated
    */
   @JsonIgnore
   public AbstractAPIEntity getChanges() {
      // Without a prior trackChanges there is nothing to compare against, so null is returned
      // instead of a diff.
      if (originalState != null) {
         return calculateDifferenceForUpdate(originalState);
      }

      return null;
   }

   @JsonIgnore
   public boolean hasChanges() {
      // originalState is passed as is, so before trackChanges the subclass receives null.
      return calculateDifferenceForUpdate(originalState).hasChanges;
   }

   /**
    * Calculate difference between this object and entity provided as argument
    * 
    * @param candidate - entity we are checking difference with (usually that would be initial
    *           state)
    * @return entity with populated only changed fields
    */
   protected abstract AbstractAPIEntity calculateDifferenceForUpdate(AbstractAPIEntity candidate);

   // == base comparison methods == //

   // for difference calculations only
   protected boolean sameType(AbstractAPIEntity candidate) {
      // Exact class match: a subclass instance never counts as the same type.
      return (candidate != null) && this.getClass().equals(candidate.getClass());
   }

   @JsonProperty("id")
   public Integer getId() {
      return id;
   }

   @JsonProperty("id")
   public void setId(Integer id) {
      this.id = id;
   }

   @JsonIgnore
   public int getDatabaseId() {
      return databaseId;
   }

   @JsonIgnore
   public void setDatabaseId(int databaseId) {
      this.databaseId = databaseId;
   }

   @JsonIgnore
   public String getETag() {
      return ETag;
   }

   @JsonSetter("ETAG")
   public void setETag(String ETag) {
      this.ETag = ETag;
   }
}
