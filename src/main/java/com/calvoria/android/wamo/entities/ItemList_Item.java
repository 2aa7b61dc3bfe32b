/*
 * A join-table row that links one ItemList to one Item. Each row gets a generated databaseId once
 * it is saved, and its fluent setters let ItemList build and save rows in a single expression.
 */
package com.calvoria.android.wamo.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A class that encapsulates the relationship between Item and ItemList
 */
@DatabaseTable
public class ItemList_Item implements Serializable {
 
    public static final String ITEMLIST_COLUMN = "itemlist";
    public static final String ITEM_COLUMN = "item";

    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = ITEMLIST_COLUMN, foreign = true, foreignAutoRefresh = true)
    private ItemList list;

    /**
     * Stays 0 until ORMLite saves the row; ItemList.setItems deletes only rows whose id is above
     * 0.
     */
    @DatabaseField(generatedId = true)
    private int databaseId;

    /**
     * With foreignAutoCreate, ORMLite inserts the linked Item first if that Item has no id yet.
     */
    @DatabaseField(columnName = ITEM_COLUMN, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private Item item;

    /**
     * @return item
     */
    public Item getItem() {
        return this.item;
    }

    /**
     * @param item
     * @return self
     */
    public ItemList_Item setItem(Item item) {
        // Returns this row so setList and setItem can be chained.
        this.item = item;
        return this;
    }

    /**
     * @return list
     */
    public ItemList getList() {
        return this.list;
    }

    /**
     * @param list
     * @return self
     */
    public ItemList_Item setList(ItemList list) {
        this.list = list;
        return this;
    }

    /**
     * @return id
     */
    public int getDatabaseId() {
        return this.databaseId;
    }

    /**
     * @param id
     */
    public void setDatabaseId(int id) {
        this.databaseId = id;
    }
}
