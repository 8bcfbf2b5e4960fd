/*
 * Node of a menu tree. Each item carries an id, caption, description, icon, style,
 * insertBefore/insertAfter placement hints, a parent link and an ordered list of submenus.
 * Separators are items too: createSeparator gives them the id "-" and a running number so they
 * stay distinct under equals. The copy constructor rebuilds a whole subtree, choosing
 * MenuScreenItem's copy constructor for screen items and linking every copied child to its new
 * parent.
 */
package com.telsaria.studio.common.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class MenuItem {

    public static final String MENU_TAG = "menu";
    public static final String SEPARATOR_TAG = "separator";

    // common attributes
    public static final String ID_ATTR = "id";
    public static final String INSERT_BEFORE_ATTR = "insertBefore";
    public static final String INSERT_AFTER_ATTR = "insertAfter";
    public static final String CAPTION_ATTR = "caption";
    public static final String STYLENAME_ATTR = "stylename";
    public static final String DESCRIPTION_ATTR = "description";
    public static final String ICON_ATTR = "icon";

    protected String itemId;
    protected String insertBefore;

    protected String insertAfter;
    protected String caption;
    protected String description;
    protected String icon;
    protected String stylename;

    /**
     * Set only by the private separator constructor or by copying; no setter changes it
     * afterwards.
     */
    protected boolean separatorFlag;

    /**
     * Tells separators apart, since they all share the id "-". It is zero for ordinary items.
     */
    protected int separatorNumber;

    protected MenuItem parent;

    protected List<MenuItem> submenus;

    /**
     * Shared by all instances and guarded by the class lock in createSeparator. It only counts
     * upward while the class stays loaded.
     */
    private static int separatorCounter = 0;

    /**
     * Synchronized, so concurrent callers never receive the same number. The first call gives
     * number 0, the next 1, and so on.
     */
    public static synchronized MenuItem createSeparator() {
        return new MenuItem("-", true, separatorCounter++);
    }

    public MenuItem() {
        itemId = null;
        insertAfter = null;
        insertBefore = null;
        submenus = new ArrayList<MenuItem>();
    }

    public MenuItem(String itemId) {
        this.itemId = itemId;
        insertAfter = null;
        insertBefore = null;
        submenus = new ArrayList<>();
    }

    public MenuItem(String itemId, String insertBefore, String insertAfter, List<MenuItem> submenus) {
        this.itemId = itemId;
        this.insertBefore = insertBefore;
        this.insertAfter = insertAfter;
        // A null list becomes Collections.emptyList(), which is immutable, so adding to
        // getSubmenus() throws UnsupportedOperationException until setSubmenus supplies a mutable
        // list. A non-null list is kept as passed, not copied.
        this.submenus = submenus != null ? submenus : Collections.emptyList();
    }

    public MenuItem(MenuItem source) {
        this.itemId = source.getId();
        this.insertBefore = source.getInsertBefore();
        this.insertAfter = source.getInsertAfter();
        this.caption = source.getCaption();
        this.description = source.getDescription();
        this.icon = source.getIcon();
        this.stylename = source.getStylename();
        this.separatorFlag = source.isSeparator();
        this.separatorNumber = source.getSeparatorId();
        // Children are copied recursively and each child copy gets this as its parent. This copy's
        // own parent stays null unless the two-argument constructor sets it.
        this.submenus = new ArrayList<>(source.getSubmenus().size());
        for (MenuItem subItem : source.getSubmenus()) {
            // Screen items need their own copy constructor to keep the screen, shortcut, open
            // type, permissions and params, which a plain MenuItem copy would leave out.
            if (subItem instanceof MenuScreenItem) {
                this.submenus.add(new MenuScreenItem((MenuScreenItem) subItem, this));
            } else {
                this.submenus.add(new MenuItem(subItem, this));
            }
        }
    }

    public MenuItem(MenuItem source, MenuItem parent) {
        this(source);
        this.parent = parent;
    }

    private MenuItem(String itemId, boolean separatorFlag, int separatorNumber) {
        this.itemId = itemId;
        this.separatorFlag = separatorFlag;
        this.separatorNumber = separatorNumber;
        this.submenus = new ArrayList<>(0);
    }

    public boolean isSeparator() {
        return separatorFlag;
    }

    public int getSeparatorId() {
        return separatorNumber;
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
        // For screen items without a non-blank id, this falls back to the screen: id "" with
        // screen "orders" yields "orders". A plain MenuItem with a blank id returns its itemId
        // unchanged.
        if (StringUtils.isNotBlank(itemId)) {
            return itemId;
        } else
            return this instanceof MenuScreenItem ? ((MenuScreenItem) this).getScreen() : itemId;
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
        return itemId;
    }

    @Override
    public boolean equals(Object o) {
        // Compares every field plus submenus but never parent, because children's equals would
        // otherwise walk back up to the parent and recurse without end.
        if (this == o) return true;
        // The getClass check keeps a MenuItem from ever equalling a MenuScreenItem that has the
        // same base fields.
        if (o == null || getClass() != o.getClass()) return false;

        MenuItem menuItem = (MenuItem) o;

        if (separatorFlag != menuItem.separatorFlag) return false;
        if (separatorNumber != menuItem.separatorNumber) return false;
        if (caption != null ? !caption.equals(menuItem.caption) : menuItem.caption != null) return false;
        if (description != null ? !description.equals(menuItem.description) : menuItem.description != null)
            return false;
        if (icon != null ? !icon.equals(menuItem.icon) : menuItem.icon != null) return false;
        if (stylename != null ? !stylename.equals(menuItem.stylename) : menuItem.stylename != null) return false;
        if (itemId != null ? !itemId.equals(menuItem.itemId) : menuItem.itemId != null) return false;
        if (insertAfter != null ? !insertAfter.equals(menuItem.insertAfter) : menuItem.insertAfter != null)
            return false;
        if (insertBefore != null ? !insertBefore.equals(menuItem.insertBefore) : menuItem.insertBefore != null)
            return false;
        if (submenus != null ? !submenus.equals(menuItem.submenus) : menuItem.submenus != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields as equals, including submenus, so hashing a large tree walks the
        // entire subtree.
        int result = itemId != null ? itemId.hashCode() : 0;
        result = 31 * result + separatorNumber;
        result = 31 * result + (insertBefore != null ? insertBefore.hashCode() : 0);
        result = 31 * result + (insertAfter != null ? insertAfter.hashCode() : 0);
        result = 31 * result + (caption != null ? caption.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (icon != null ? icon.hashCode() : 0);
        result = 31 * result + (stylename != null ? stylename.hashCode() : 0);
        result = 31 * result + (separatorFlag ? 1 : 0);
        result = 31 * result + (submenus != null ? submenus.hashCode() : 0);
        return result;
    }
}
