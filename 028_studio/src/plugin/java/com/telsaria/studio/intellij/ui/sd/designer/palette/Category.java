/*
 * Pairs a fixed name with an item list that callers fill directly.
 */
package com.telsaria.studio.intellij.ui.sd.designer.palette;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of palette items.
 */
public class Category {
    private final String name;
    private final List<Item> items = new ArrayList<>();

    public Category(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live list rather than a copy, so adding to it changes this category.
     */
    public List<Item> getItems() {
        return items;
    }
}
