/*
 * Holds one purchasable item: its identifier and consumable flag are fixed at construction. Price,
 * name and currency are filled in later through setters. Until they are set, the price reads 0.0
 * and the name and currency read null.
 */
package com.hg.android.cocos2dx.hgutil;

public class ItemData {

    /**
     * These final fields are package-private, so classes in this package read them directly.
     */
    final String itemIdentifier;
    final boolean isConsumeable;
	
    private double itemPrice;
    private String itemName;
    private String itemCurrency;
    
    public ItemData(String itemIdentifier, boolean isConsumeable) {
        this.itemIdentifier = itemIdentifier;
        this.isConsumeable = isConsumeable;
    }
    
    public void setItemPrice(double itemPrice) {
        this.itemPrice = itemPrice;
    }
    
    public double getItemPrice() {
        return itemPrice;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemCurrency(String itemCurrency) {
        this.itemCurrency = itemCurrency;
    }

    public String getItemCurrency() {
        return itemCurrency;
    }
}
