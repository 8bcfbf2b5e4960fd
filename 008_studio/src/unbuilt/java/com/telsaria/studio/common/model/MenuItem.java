/*
 * Tree node for a menu: an id, placement hints, display fields and child items, with typed
 * subclasses for screen, bean and class entries. The MenuItem(MenuItem) constructor copies the
 * tree recursively, handing each child to the matching subclass copy constructor and setting this
 * as the child's parent. equals and hashCode include the submenu list, so comparison covers the
 * whole subtree but never the parent. Separators come from newSeparator, which gives each one a
 * distinct number.
 */
package com.telsaria.studio.common.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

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

    protected String itemId;
    protected String insertBefore;
    protected String insertAfter;
    protected String caption;
    protected String description;
    protected String icon;
    protected String stylename;
    /**
     * Separators are told apart by separatorId, so two separators compare equal only if they share
     * the same number.
     */
    protected boolean separator;
    protected int separatorId;
    /**
     * Left out of equals and hashCode, so two nodes under different parents can still be equal.
     */
    protected MenuItem parent;

    protected List<MenuItem> submenus;

    // Keep separator ID unique during JVM lifetime
    private static int separatorCounter = 0;

    /**
     * @return new unique instance of separator with ID
     */
    public static synchronized MenuItem newSeparator() {
        // Post-increment: the first separator gets id 0, the next gets 1, and so on. Each
        // separator uses "-" as its item id.
        return new MenuItem("-", true, separatorCounter++);
    }

    public MenuItem() {
        this.itemId = null;
        this.insertAfter = null;
        this.insertBefore = null;
        this.submenus = new ArrayList<>();
    }

    public MenuItem(String itemId) {
        this.itemId = itemId;
        this.insertAfter = null;
        this.insertBefore = null;
        this.submenus = new ArrayList<>();
    }

    /**
     * When submenus is null, Collections.emptyList() is stored. That list is immutable, so adding
     * children to it later throws UnsupportedOperationException until setSubmenus replaces it.
     */
    public MenuItem(String itemId, String insertBefore, String insertAfter, List<MenuItem> submenus) {
        this.itemId = itemId;
        this.insertBefore = insertBefore;
        this.insertAfter = insertAfter;
        this.submenus = submenus != null ? submenus : Collections.<MenuItem>emptyList();
    }

    /**
     * Checks run in the order screen, bean, class, then plain MenuItem. Typed children keep their
     * type but lose their own children, because their copy constructors do not copy submenus.
     * Plain children recurse through MenuItem(sm, this), which copies their whole subtree. The
     * copy's own parent stays null.
     */
    public MenuItem(MenuItem m) {
        copyFrom(m);

        this.submenus = new ArrayList<>(m.getSubmenus().size());
        for (MenuItem sm : m.getSubmenus()) {
            if (sm instanceof ScreenMenuItem) {
                this.submenus.add(new ScreenMenuItem((ScreenMenuItem) sm, this));
            } else if (sm instanceof BeanMenuItem) {
                this.submenus.add(new BeanMenuItem((BeanMenuItem) sm, this));
            } else if (sm instanceof ClassMenuItem) {
                this.submenus.add(new ClassMenuItem((ClassMenuItem) sm, this));
            } else {
                this.submenus.add(new MenuItem(sm, this));
            }
        }
    }

    /**
     * Copies only the scalar fields. Submenus and parent are left as they are, so callers must set
     * those themselves.
     */
    public void copyFrom(MenuItem m) {
        this.itemId = m.getId();
        this.insertBefore = m.getInsertBefore();
        this.insertAfter = m.getInsertAfter();
        this.caption = m.getCaption();
        this.description = m.getDescription();
        this.icon = m.getIcon();
        this.stylename = m.getStylename();
        this.separator = m.isSeparator();
        this.separatorId = m.getSeparatorId();
    }

    public MenuItem(MenuItem m, MenuItem parent) {
        // this(m) builds the copied subtree first, and the parent is assigned afterwards.
        this(m);
        this.parent = parent;
    }

    /**
     * Reachable only through newSeparator. It gets its own empty mutable submenu list.
     */
    private MenuItem(String name, boolean separator, int separatorId) {
        this.itemId = name;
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
        return itemId;
    }

    public void setId(String itemId) {
        this.itemId = itemId;
    }

    @Nonnull
    public String getItemIdentifier() {
        // A non-blank id wins. If the id is blank, a ScreenMenuItem answers with its screen name,
        // bean and class items answer with their toString, and anything else gets "". For example,
        // a ScreenMenuItem with id " " and screen "users" gives "users".
        if (StringUtils.isNotBlank(itemId)) {
            return itemId;
        } else if (this instanceof ScreenMenuItem) {
            return ((ScreenMenuItem) this).getScreen();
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
        // Returns the raw id, which is null for items built without one.
        return itemId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so a ScreenMenuItem never equals a plain MenuItem even
        // if all shared fields match.
        if (o == null || getClass() != o.getClass()) return false;

        MenuItem that = (MenuItem) o;

        if (separator != that.separator) return false;
        if (separatorId != that.separatorId) return false;
        if (caption != null ? !caption.equals(that.caption) : that.caption != null) return false;
        if (description != null ? !description.equals(that.description) : that.description != null) return false;
        if (icon != null ? !icon.equals(that.icon) : that.icon != null) return false;
        if (stylename != null ? !stylename.equals(that.stylename) : that.stylename != null) return false;
        if (itemId != null ? !itemId.equals(that.itemId) : that.itemId != null) return false;
        if (insertAfter != null ? !insertAfter.equals(that.insertAfter) : that.insertAfter != null) return false;
        if (insertBefore != null ? !insertBefore.equals(that.insertBefore) : that.insertBefore != null) return false;
        // List.equals calls equals on each child in order, so the comparison descends through the
        // whole subtree.
        if (submenus != null ? !submenus.equals(that.submenus) : that.submenus != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mirrors equals field for field, including the submenu list and excluding parent.
        int result = itemId != null ? itemId.hashCode() : 0;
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
