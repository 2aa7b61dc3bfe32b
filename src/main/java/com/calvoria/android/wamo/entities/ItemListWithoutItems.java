package com.calvoria.android.wamo.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An entity that does not persist the items property and does not parse item data
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@DatabaseTable
public class ItemListWithoutItems extends ItemList {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public ItemListWithoutItems() {
        super();
    }

    /**
     * Incoming items are ignored, so parsing neither deletes nor writes join rows and the current
     * items stay.
     */
    @Override
    @JsonProperty("items")
    public void setItems(Item[] items) {
    }
}
