/*
 * Models a menu entry that opens a screen, extending MenuItem with a shortcut, an open mode, a
 * resizable string, and lists of permissions and screen parameters. Each constructor starts both
 * lists empty, and the copy constructor clones an item under a new parent. The string constants
 * match these property names. equals and hashCode extend the MenuItem versions with the six fields
 * declared here, so both must change together when a field is added.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class MenuScreenItem extends MenuItem {
    public static final String ITEM = "item";
    public static final String SCREEN = "screen";

    public static final String SHORTCUT = "shortcut";
    public static final String OPEN_TYPE = "openType";
    public static final String RESIZABLE = "resizable";
    public static final String PARAM = "param";
    public static final String PARAMS = "params";
    public static final String PERMISSIONS = "permissions";

    protected String shortcut;
    protected OpenType openType;
    protected String resizable;
    protected List<Permission> permissions;
    protected List<Param> params;
    protected String screen;

    public MenuScreenItem() {
        shortcut = null;
        // Both lists start empty in every constructor, so the getters return null only after a
        // setter has been given null.
        permissions = new ArrayList<>();
        params = new ArrayList<>();
    }

    public MenuScreenItem(String id, String shortcut) {
        super(id);
        this.shortcut = shortcut;
        permissions = new ArrayList<>();
        params = new ArrayList<>();
    }

    public MenuScreenItem(String id) {
        super(id);
        permissions = new ArrayList<>();
        params = new ArrayList<>();
    }

    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    /**
     * Copies the inherited fields through protected fields and getters, and the fields declared
     * here directly; the parent comes from the argument, not from the source. Both lists are new
     * ArrayLists, so adding to or removing from the copy's lists leaves the source alone, yet the
     * Permission and Param objects inside are the same instances.
     */
    public MenuScreenItem(MenuScreenItem screenItem, MenuItem parent) {
        this.id = screenItem.getId();
        this.screen = screenItem.getScreen();
        this.insertBefore = screenItem.getInsertBefore();
        this.insertAfter = screenItem.getInsertAfter();
        this.caption = screenItem.getCaption();
        this.stylename = screenItem.getStylename();
        this.description = screenItem.getDescription();
        this.icon = screenItem.getIcon();
        this.separator = screenItem.isSeparator();
        this.shortcut = screenItem.shortcut;
        this.openType = screenItem.openType;
        this.resizable = screenItem.resizable;
        this.parent = parent;
        this.permissions = new ArrayList<>(screenItem.getPermissions());
        this.params = new ArrayList<>(screenItem.getParams());
    }

    public List<Param> getParams() {
        return params;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to it show through getParams
     * and equals; setPermissions behaves the same way.
     */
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
        // An empty string is stored as null, so setResizable("") makes getResizable() return null,
        // and the item then equals one whose resizable was never set.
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
        // Comparing exact classes means an instance never equals a plain MenuItem or an instance
        // of a subclass, even when the fields match.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        MenuScreenItem that = (MenuScreenItem) o;

        if (resizable != null ? !resizable.equals(that.resizable) : that.resizable != null) return false;
        if (openType != that.openType) return false;
        // List equality is ordered and element by element; Permission and Param define no equals
        // of their own, so elements match only when they are the same objects, which still holds
        // for lists built by the copy constructor.
        if (params != null ? !params.equals(that.params) : that.params != null) return false;
        if (permissions != null ? !permissions.equals(that.permissions) : that.permissions != null) return false;
        if (shortcut != null ? !shortcut.equals(that.shortcut) : that.shortcut != null) return false;
        if (screen != null ? !screen.equals(that.screen) : that.screen != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same six fields as equals into the MenuItem hash with the usual 31 multiplier,
        // each null adding 0, so equal items hash alike.
        int result = super.hashCode();
        result = 31 * result + (shortcut != null ? shortcut.hashCode() : 0);
        result = 31 * result + (screen != null ? screen.hashCode() : 0);
        result = 31 * result + (openType != null ? openType.hashCode() : 0);
        result = 31 * result + (resizable != null ? resizable.hashCode() : 0);
        result = 31 * result + (permissions != null ? permissions.hashCode() : 0);
        result = 31 * result + (params != null ? params.hashCode() : 0);
        return result;
    }

    public enum OpenType {
        NEW_TAB,
        DIALOG
    }

    /**
     * A permission requirement made of a kind and a target string, with key constants for its
     * properties.
     */
    public static class Permission {
        public static final String PERMISSION = "permission";
        public static final String TYPE = "type";
        public static final String TARGET = "target";

        private PermissionType type;
        private String target;

        public PermissionType getType() {
            return type;
        }

        public void setType(PermissionType type) {
            this.type = type;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public enum PermissionType {
            SCREEN,
            ENTITY_OP,
            ENTITY_ATTR,
            SPECIFIC
        }
    }

    /**
     * A screen parameter of the menu item: a name and a value. Like NameValue, it has no equals or
     * hashCode of its own.
     */
    public static class Param extends NameValue {
    }
}
