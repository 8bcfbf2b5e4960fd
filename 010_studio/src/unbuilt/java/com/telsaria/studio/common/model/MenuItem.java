/*
 * Node of a menu tree. Each item carries an id, hints naming a sibling to insert before or after,
 * display fields, a separator flag, its own list of submenus and a link back to its parent. The
 * copy constructor clones a whole tree, choosing the copy constructor of each submenu's concrete
 * type and pointing each copied child at its new parent. Equality and hashing recurse down through
 * submenus but skip the parent link. Separators take numbers from a shared counter, so each one
 * gets a distinct separatorId.
 */
package com.telsaria.studio.common.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class MenuItem {

    public static final String MENU_KEY = "menu";
    public static final String SEPARATOR_KEY = "separator";
    public static final String ID_KEY = "id";
    public static final String INSERT_BEFORE_KEY = "insertBefore";
    public static final String INSERT_AFTER_KEY = "insertAfter";
    public static final String CAPTION_KEY = "caption";
    public static final String STYLENAME_KEY = "stylename";
    public static final String DESCRIPTION_KEY = "description";
    public static final String ICON_KEY = "icon";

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
     * Shared by all instances and advanced only inside synchronized createSeparator, so two calls
     * never receive the same number.
     */
    private static int separatorCounter = 0;

    public static synchronized MenuItem createSeparator() {
        // Every separator gets id "-" and the next counter value; the first two get 0 and 1. The
        // different numbers keep separators unequal under equals.
        return new MenuItem("-", true, separatorCounter++);
    }

    public MenuItem() {
        id = null;
        insertAfter = null;
        insertBefore = null;
        submenus = new ArrayList<>();
    }

    public MenuItem(String id) {
        this.id = id;
        insertAfter = null;
        insertBefore = null;
        submenus = new ArrayList<>();
    }

    public MenuItem(String id, String insertBefore, String insertAfter, List<MenuItem> submenus) {
        this.id = id;
        this.insertBefore = insertBefore;
        this.insertAfter = insertAfter;
        // A null list becomes Collections.emptyList(), which is immutable. Adding submenus to such
        // an item throws UnsupportedOperationException until setSubmenus replaces the list.
        this.submenus = submenus != null ? submenus : Collections.emptyList();
    }

    /**
     * The parent is left null here; the two-argument constructor sets it.
     */
    public MenuItem(MenuItem menuItem) {
        copyFrom(menuItem);
        this.submenus = new ArrayList<>(menuItem.getSubmenus().size());
        for (MenuItem submenu : menuItem.getSubmenus()) {
            // The bean and class item copy constructors copy their own fields but not their
            // submenus, so children below those items are not carried into the copy.
            if (submenu instanceof MenuScreenItem) {
                submenus.add(new MenuScreenItem((MenuScreenItem) submenu, this));
            } else if (submenu instanceof BeanMenuItem) {
                submenus.add(new BeanMenuItem((BeanMenuItem) submenu, this));
            } else if (submenu instanceof ClassMenuItem) {
                submenus.add(new ClassMenuItem((ClassMenuItem) submenu, this));
            } else {
                submenus.add(new MenuItem(submenu, this));
            }
        }
    }

    /**
     * Copies id, placement, display and separator fields but not parent or submenus, which callers
     * set themselves.
     */
    public void copyFrom(MenuItem menuItem) {
        this.id = menuItem.getId();
        this.insertBefore = menuItem.getInsertBefore();
        this.insertAfter = menuItem.getInsertAfter();
        this.caption = menuItem.getCaption();
        this.description = menuItem.getDescription();
        this.icon = menuItem.getIcon();
        this.stylename = menuItem.getStylename();
        this.separator = menuItem.isSeparator();
        this.separatorId = menuItem.getSeparatorId();
    }

    public MenuItem(MenuItem menuItem, MenuItem parentMenu) {
        this(menuItem);
        this.parent = parentMenu;
    }

    /**
     * Used only by createSeparator; gives each separator a fresh empty list.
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

    @Nullable
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Nonnull
    public String getItemIdentifier() {
        // Tries the non-blank id first, then the screen of a MenuScreenItem, then toString for
        // bean and class items, and otherwise returns "". For example, a BeanMenuItem with a blank
        // id, bean "orders" and method "open" yields "orders#open".
        if (StringUtils.isNotBlank(this.id)) {
            return id;
        } else if (this instanceof MenuScreenItem) {
            return ((MenuScreenItem) this).getScreen();
        } else if (this instanceof BeanMenuItem || this instanceof ClassMenuItem) {
            return toString();
        } else {
            return "";
        }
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

    @Override
    public String toString() {
        // Returns null when no id is set.
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a BeanMenuItem never equals a plain MenuItem with the
        // same fields.
        if (o == null || getClass() != o.getClass()) return false;
        MenuItem menuItem = (MenuItem) o;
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
        // List.equals compares submenus element by element, which recurses through the whole
        // subtree; the parent link is never compared.
        if (submenus != null ? !submenus.equals(menuItem.submenus) : menuItem.submenus != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals checks, with null counting as 0, so equal items
        // hash alike.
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
