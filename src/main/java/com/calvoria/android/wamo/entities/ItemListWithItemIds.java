/*
 * An ItemList variant that carries its items as an array of int ids under the JSON name items,
 * through its own accessors. The ids are held in a separate field that has no database column.
 */
package com.calvoria.android.wamo.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A list containing item ids
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@DatabaseTable
public class ItemListWithItemIds extends ItemList {
    private static final long serialVersionUID = 1L;

    private int[] items;

    /**
     * Constructor
     */
    public ItemListWithItemIds() {
        super();
    }

    /**
     * @param items
     */
    @JsonProperty("items")
    public void setItemIds(int[] items) {
        this.items = items;
    }

    /**
     * @return items
     */
    @JsonProperty("items")
    public int[] getItemIds() {
        return this.items;
    }
}
