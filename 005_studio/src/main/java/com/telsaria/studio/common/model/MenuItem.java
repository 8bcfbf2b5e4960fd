/*
 * Node of a menu tree: each item keeps its id, placement hints relative to sibling ids, display
 * properties, a parent link and an ordered list of submenus. Separators come from createSeparator,
 * share the id "-" and are told apart by a number taken from a static counter. The copy
 * constructor rebuilds a whole subtree, choosing each child's constructor by its runtime type and
 * pointing each copied child back at its new parent. Equality and hashing cover the item's own
 * fields and its submenus but not the parent, so comparing two items compares their whole subtrees
 * downwards.
 */
package com.telsaria.studio.common.model;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class MenuItem {

    public static final String NODE_NAME = "menu";

    public static final String SEPARATOR = "separator";

    public static final String ID = "id";

    public static final String INSERT_BEFORE = "insertBefore";

    public static final String INSERT_AFTER = "insertAfter";

    public static final String CAPTION = "caption";

    public static final String STYLE_NAME = "stylename";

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

    /**
     * Only set by the private separator constructor, from the static counter; it stays 0 for items
     * made any other way.
     */
    protected int separatorId;

    protected MenuItem parent;

    protected List<MenuItem> submenus;

    /**
     * Shared by all menu items and only read or advanced inside the synchronized createSeparator.
     */
    private static int nextSeparatorId = 0;

    /**
     * Synchronized so concurrent calls cannot take the same number: the first two calls give
     * separators 0 and 1, which differ in equals and hashCode even though both ids are "-".
     */
    public static synchronized MenuItem createSeparator() {
        return new MenuItem("-", true, nextSeparatorId++);
    }

    /**
     * Starts with an empty mutable submenu list so children can be added right away.
     */
    public MenuItem() {
        this.id = null;
        this.insertAfter = null;
        this.insertBefore = null;
        submenus = new ArrayList<>();
    }

    public MenuItem(String id) {
        this.id = id;
        this.insertAfter = null;
        this.insertBefore = null;
        submenus = new ArrayList<>();
    }

    /**
     * The list passed in is kept by reference. A null list becomes a new mutable empty list, so
     * submenus can be added to it.
     */
    public MenuItem(String id, String insertBefore, String insertAfter, List<MenuItem> submenus) {
        this.id = id;
        this.insertBefore = insertBefore;
        this.insertAfter = insertAfter;
        this.submenus = submenus != null ? submenus : new ArrayList<>();
    }

    /**
     * copyFrom runs first and fills only the scalar fields; the submenu list is then rebuilt with
     * one copy per child, each taking this new item as its parent, while this item's own parent
     * stays null.
     */
    public MenuItem(MenuItem other) {
        copyFrom(other);
        submenus = new ArrayList<>(other.getSubmenus().size());
        // The checks run in this order and each child uses the constructor of the first type it
        // matches; a child matching none of them is copied as a plain MenuItem.
        for (MenuItem child : other.getSubmenus()) {
            if (child instanceof MenuScreenItem) {
                submenus.add(new MenuScreenItem((MenuScreenItem)child, this));
            } else if (child instanceof MenuBeanItem) {
                submenus.add(new MenuBeanItem((MenuBeanItem) child, this));
            } else if (child instanceof MenuClassItem) {
                submenus.add(new MenuClassItem((MenuClassItem) child, this));
            } else {
                submenus.add(new MenuItem(child, this));
            }
        }
    }

    /**
     * Copies only the item's own values; parent and submenus are left as they are, which is why
     * the copy constructors set them themselves.
     */
    public void copyFrom(MenuItem other) {
        this.id = other.getId();
        this.insertBefore = other.getInsertBefore();
        this.insertAfter = other.getInsertAfter();
        this.caption = other.getCaption();
        this.description = other.getDescription();
        this.icon = other.getIcon();
        this.stylename = other.getStylename();
        this.separator = other.isSeparator();
        this.separatorId = other.getSeparatorId();
    }

    /**
     * Same subtree copy as the one-argument constructor, then attaches the copy to the given
     * parent.
     */
    public MenuItem(MenuItem other, MenuItem parent) {
        this(other);
        this.parent = parent;
    }

    /**
     * Used only by createSeparator; the list is created with capacity 0 because separators are
     * built without children.
     */
    private MenuItem(String id, boolean separator, int separatorId) {
        this.id = id;
        this.separator = separator;
        this.separatorId = separatorId;
        submenus = new ArrayList<>(0);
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

    @Nullable
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Never returns null: a non-blank id wins; otherwise a screen item gives its screen, a bean or
     * class item gives its toString (for a class item with a blank fqn that is "?"), and a plain
     * item gives "".
     */
    @Nonnull
    public String getItemIdentifier() {
        if (StringUtils.isNotBlank(id)) {
            return id;
        }

        if (this instanceof MenuScreenItem) {
            return ((MenuScreenItem) this).getScreen();
        } else if (this instanceof MenuBeanItem || this instanceof MenuClassItem) {
            return toString();
        }
        return "";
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
        return parent;
    }

    public void setParent(MenuItem parent) {
        this.parent = parent;
    }

    /**
     * Returns the raw id, which may be null.
     */
    @Override
    public String toString() {
        return id;
    }

    /**
     * Requires the exact same class, and submenus are compared with List.equals, which calls
     * equals on each child in order; leaving parent out keeps the comparison from walking back up
     * the tree.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MenuItem item = (MenuItem) o;

        if (separator != item.separator) return false;
        if (separatorId != item.separatorId) return false;
        if (caption != null ? !caption.equals(item.caption) : item.caption != null) return false;
        if (description != null ? !description.equals(item.description) : item.description != null) return false;
        if (icon != null ? !icon.equals(item.icon) : item.icon != null) return false;
        if (stylename != null ? !stylename.equals(item.stylename) : item.stylename != null) return false;
        if (id != null ? !id.equals(item.id) : item.id != null) return false;
        if (insertAfter != null ? !insertAfter.equals(item.insertAfter) : item.insertAfter != null) return false;
        if (insertBefore != null ? !insertBefore.equals(item.insertBefore) : item.insertBefore != null) return false;
        if (submenus != null ? !submenus.equals(item.submenus) : item.submenus != null) return false;

        return true;
    }

    /**
     * Hashes the same fields that equals compares, the submenu list included, so items equal under
     * equals get the same hash.
     */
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
