/*
 * Menu item that opens a screen. It adds a screen id, a shortcut, an open type, a resizable
 * setting and lists of permissions and params to the base item fields, with constants naming the
 * matching XML tag and attributes. Equality extends MenuItem's over the added fields. MenuItem's
 * subtree copy calls the parent-aware copy constructor for screen items.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class MenuScreenItem extends MenuItem {

    public static final String ITEM_TAG = "item";

    // item specific attrs
    public static final String SCREEN_ATTR = "screen";
    public static final String SHORTCUT_ATTR = "shortcut";
    public static final String OPEN_TYPE_ATTR = "openType";
    public static final String RESIZABLE_ATTR = "resizable";

    public static final String PARAM_TAG = "param";
    public static final String PARAMS_TAG = "params";
    public static final String PERMISSIONS_TAG = "permissions";

    protected String shortcut;

    protected OpenType openType;

    protected String resizable;

    protected List<Permission> permissions;
    protected List<Param> params;

    protected String screen;

    /**
     * Each constructor starts permissions and params as empty mutable lists. screen stays null
     * unless it is given.
     */
    public MenuScreenItem() {
        shortcut = null;
        permissions = new ArrayList<>();
        this.params = new ArrayList<>();
    }

    public MenuScreenItem(String itemId, String screenId) {
        super(itemId);
        this.screen = screenId;
        permissions = new ArrayList<>();
        this.params = new ArrayList<>();
    }

    public MenuScreenItem(String itemId) {
        super(itemId);
        permissions = new ArrayList<>();
        this.params = new ArrayList<>();
    }

    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    /**
     * Fields are copied directly instead of through MenuItem's copy constructor. Submenus and
     * separatorNumber therefore take the defaults of the no-argument MenuItem constructor: an
     * empty list and 0.
     */
    public MenuScreenItem(MenuScreenItem source, MenuItem parent) {
        this.itemId = source.getId();
        this.screen = source.getScreen();
        this.insertBefore = source.getInsertBefore();
        this.insertAfter = source.getInsertAfter();
        this.caption = source.getCaption();
        this.stylename = source.getStylename();
        this.description = source.getDescription();
        this.icon = source.getIcon();
        this.separatorFlag = source.isSeparator();
        this.shortcut = source.shortcut;
        this.openType = source.openType;
        this.resizable = source.resizable;
        this.parent = parent;

        // The lists are new, but the Param and Permission objects inside them are shared with the
        // source, so editing one object changes both items.
        this.permissions = new ArrayList<>(source.getPermissions());
        this.params = new ArrayList<>(source.getParams());
    }

    public List<Param> getParams() {
        return params;
    }

    public void setParams(List<Param> params) {
        this.params = params;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<Permission> permissions) {
        this.permissions = permissions;
    }

    public String getShortcut() {
        return shortcut;
    }

    public void setShortcut(String shortcut) {
        this.shortcut = shortcut;
    }

    public OpenType getOpenType() {
        return openType;
    }

    public void setOpenType(OpenType openType) {
        this.openType = openType;
    }

    public String getResizable() {
        return resizable;
    }

    public void setResizable(String resizable) {
        // Guava's Strings.emptyToNull stores an empty string as null, so "" and null compare equal
        // afterwards.
        this.resizable = Strings.emptyToNull(resizable);
    }

    @Override
    public MenuItem getParent() {
        return parent;
    }

    @Override
    public void setParent(MenuItem parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        return super.toString();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // super.equals covers the base fields and submenus. Params and permissions lists then
        // compare element by element, and since those element types keep identity equals,
        // separately built lists with equal-looking entries are unequal.
        if (!super.equals(o)) return false;

        MenuScreenItem that = (MenuScreenItem) o;

        if (resizable != null ? !resizable.equals(that.resizable) : that.resizable != null) return false;
        if (openType != that.openType) return false;
        if (params != null ? !params.equals(that.params) : that.params != null) return false;
        if (permissions != null ? !permissions.equals(that.permissions) : that.permissions != null)
            return false;
        if (shortcut != null ? !shortcut.equals(that.shortcut) : that.shortcut != null) return false;
        if (screen != null ? !screen.equals(that.screen) : that.screen != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Extends the superclass hash with the same added fields that equals checks.
        int result = super.hashCode();
        result = 31 * result + (shortcut != null ? shortcut.hashCode() : 0);
        result = 31 * result + (screen != null ? screen.hashCode() : 0);
        result = 31 * result + (openType != null ? openType.hashCode() : 0);
        result = 31 * result + (resizable != null ? resizable.hashCode() : 0);
        result = 31 * result + (permissions != null ? permissions.hashCode() : 0);
        result = 31 * result + (params != null ? params.hashCode() : 0);
        return result;
    }
}
