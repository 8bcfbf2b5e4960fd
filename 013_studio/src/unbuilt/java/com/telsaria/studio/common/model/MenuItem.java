/*
 * Node of a menu tree. Each item has an id, placement hints that name sibling ids, display text
 * and style, a parent link and a list of submenus. Separators come from createSeparator, which
 * numbers them from a shared counter so each one gets a distinct separatorId. The copy
 * constructors clone a whole subtree: they rebuild ActionMenuItem children with that class's own
 * copy constructor and point each child at its new parent. Equality and hashing cover every field
 * except the parent and recurse through the submenus.
 */
package com.telsaria.studio.common.model;

import java.util.ArrayList;
import java.util.List;

public class MenuItem {

    public static final String MENU = "menu";

    public static final String SEPARATOR = "separator";

    public static final String ID = "id";

    public static final String INSERT_BEFORE = "insertBefore";

    public static final String INSERT_AFTER = "insertAfter";

    public static final String CAPTION = "caption";

    public static final String STYLENAME = "stylename";

    public static final String DESCRIPTION = "description";

    public static final String ICON = "icon";

    protected String id;
    protected String insertBefore;
    protected String insertAfter;
    protected String caption;
    protected String description;
    protected String icon;
    protected String stylename;
    protected boolean separator;
    protected int separatorId;

    protected MenuItem parent;
    protected List<MenuItem> submenus;
    /**
     * Static, so it is shared by all instances. It is read and bumped only inside the synchronized
     * createSeparator, so two concurrent calls get different ids.
     */
    private static int separatorCounter;

    public static synchronized MenuItem createSeparator() {
        // Post-increment, so the first separator gets id 0, the next gets 1, and so on. Every
        // separator has the id "-", so separatorId is what tells them apart in equals and
        // hashCode.
        return new MenuItem("-", true, separatorCounter++);
    }

    public MenuItem() {
        this.id = null;
        this.insertAfter = null;
        this.insertBefore = null;
        this.submenus = new ArrayList<>();
    }

    public MenuItem(String id) {
        this.id = id;
        this.insertAfter = null;
        this.insertBefore = null;
        this.submenus = new ArrayList<>();
    }

    public MenuItem(String id, String insertBefore, String insertAfter, List<MenuItem> submenus) {
        this.id = id;
        this.insertBefore = insertBefore;
        this.insertAfter = insertAfter;
        // A null argument gives a mutable empty list, so children can be added through getSubmenus().
        this.submenus = submenus != null ? submenus : new ArrayList<>();
    }

    /**
     * Deep copy with no parent link. The new item gets a fresh submenu list, and each child is
     * copied recursively with this item as its parent, so editing the copy's tree leaves other's
     * tree untouched. The root copy's parent stays null; the two-argument form sets it.
     */
    public MenuItem(MenuItem other) {
        id = other.getId();
        insertBefore = other.getInsertBefore();
        insertAfter = other.getInsertAfter();
        caption = other.getCaption();
        description = other.getDescription();
        icon = other.getIcon();
        stylename = other.getStylename();
        separator = other.isSeparator();
        separatorId = other.getSeparatorId();

        submenus = new ArrayList<>(other.getSubmenus().size());
        for (MenuItem menuItem : other.getSubmenus()) {
            if (menuItem instanceof ActionMenuItem) {
                // Action children go through ActionMenuItem's own copy constructor so their
                // shortcut, open type, params and permissions are carried into the copy.
                submenus.add(new ActionMenuItem(((ActionMenuItem) menuItem), this));
            } else {
                submenus.add(new MenuItem(menuItem, this));
            }
        }
    }

    /**
     * Copies the subtree first, then sets the parent link. It does not add the new item to
     * parent's submenu list.
     */
    public MenuItem(MenuItem other, MenuItem parent) {
        this(other);
        this.parent = parent;
    }

    /**
     * Called only by createSeparator. The submenu list starts empty with a capacity of zero.
     */
    private MenuItem(String id, boolean separator, int separatorId) {
        this.id = id;
        this.separator = separator;
        this.separatorId = separatorId;
        this.submenus = new ArrayList<>(0);
    }

    public boolean isSeparator() {
        return separator;
    }

    public int getSeparatorId() {
        return separatorId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getStylename() {
        return stylename;
    }

    public void setStylename(String stylename) {
        this.stylename = stylename;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInsertBefore() {
        return insertBefore;
    }

    public void setInsertBefore(String insertBefore) {
        this.insertBefore = insertBefore;
    }

    public String getInsertAfter() {
        return insertAfter;
    }

    public void setInsertAfter(String insertAfter) {
        this.insertAfter = insertAfter;
    }

    public List<MenuItem> getSubmenus() {
        return submenus;
    }

    public void setSubmenus(List<MenuItem> submenus) {
        this.submenus = submenus;
    }

    public MenuItem getParent() {
        return this.parent;
    }

    public void setParent(MenuItem parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        return id;
    }

    /**
     * The parent is not compared, so the check only descends through submenus and never climbs
     * back up the tree. Submenus are compared as ordered lists, so the same children in a
     * different order make two items unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        MenuItem menuItem = (MenuItem) obj;

        if (separator != menuItem.separator) return false;
        if (separatorId != menuItem.separatorId) return false;
        if (caption != null ? !caption.equals(menuItem.caption) : menuItem.caption != null) return false;
        if (description != null ? !description.equals(menuItem.description) : menuItem.description != null)
            return false;
        if (icon != null ? !icon.equals(menuItem.icon) : menuItem.icon != null) return false;
        if (stylename != null ? !stylename.equals(menuItem.stylename) : menuItem.stylename != null) return false;
        if (id != null ? !id.equals(menuItem.id) : menuItem.id != null) return false;
        if (insertAfter != null ? !insertAfter.equals(menuItem.insertAfter) : menuItem.insertAfter != null)
            return false;
        if (insertBefore != null ? !insertBefore.equals(menuItem.insertBefore) : menuItem.insertBefore != null)
            return false;
        if (submenus != null ? !submenus.equals(menuItem.submenus) : menuItem.submenus != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + separatorId;
        result = 31 * result + (insertBefore != null ? insertBefore.hashCode() : 0);
        result = 31 * result + (insertAfter != null ? insertAfter.hashCode() : 0);
        result = 31 * result + (caption != null ? caption.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (icon != null ? icon.hashCode() : 0);
        result = 31 * result + (stylename != null ? stylename.hashCode() : 0);
        result = 31 * result + (separator ? 1 : 0);
        result = 31 * result + (submenus != null ? submenus.hashCode() : 0);
        return result;
    }
}
