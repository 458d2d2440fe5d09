package com.solteno.util;

/**
 * One bookable category: a driver category (isDriver) or a vehicle category.
 */
public class CategoryClass {
    public String displayText;
    /**
     * False marks a vehicle category, so one list can hold both kinds.
     */
    public boolean isDriver;

    public CategoryClass(String displayText, boolean isDriver) {
        this.displayText = displayText;
        this.isDriver = isDriver;
    }
}
