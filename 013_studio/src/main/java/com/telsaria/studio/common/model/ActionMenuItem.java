/*
 * Menu entry that adds an action to the plain MenuItem fields: an optional shortcut, an OpenType,
 * a resizable value, and lists of Param and Permission objects. Each constructor starts both lists
 * empty. The copy constructor gives the copy its own lists and attaches it to a given parent,
 * which is how MenuItem clones its action children. Equality and hashing extend the base versions
 * with these extra fields.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class ActionMenuItem extends MenuItem {

    public static final String ITEM = "item";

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

    public ActionMenuItem(){
        super();
        this.shortcut = null;
        this.permissions = new ArrayList<>();
        this.params = new ArrayList<>();
    }

    public ActionMenuItem(String id, String shortcut) {
        super(id);
        this.shortcut = shortcut;
        this.permissions = new ArrayList<>();
        this.params = new ArrayList<>();
    }

    public ActionMenuItem(String id) {
        super(id);
        this.permissions = new ArrayList<>();
        this.params = new ArrayList<>();
    }

    /**
     * Copies other into a new item under parent. The implicit MenuItem() call runs first, so
     * submenus starts as a new empty list. The permission and param lists are new ArrayLists
     * holding the same element objects, so adding or removing entries on the copy leaves other's
     * lists alone.
     */
    public ActionMenuItem(ActionMenuItem other, MenuItem parent) {
        id = other.getId();
        insertBefore = other.getInsertBefore();
        insertAfter = other.getInsertAfter();
        stylename = other.getStylename();
        description = other.getDescription();
        icon = other.getIcon();
        separator = other.isSeparator();

        shortcut = other.shortcut;
        openType = other.openType;
        resizable = other.resizable;
        this.parent = parent;

        this.permissions = new ArrayList<>(other.getPermissions());
        this.params = new ArrayList<>(other.getParams());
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

    /**
     * Strings.emptyToNull turns "" into null, so an empty value and an unset value compare equal
     * in equals and give the same hash.
     */
    public void setResizable(String resizable) {
        this.resizable = Strings.emptyToNull(resizable);
    }

    @Override
    public MenuItem getParent() {
        return this.parent;
    }

    @Override
    public void setParent(MenuItem parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * The getClass check means an ActionMenuItem never equals a plain MenuItem, even when all
     * shared fields match. super.equals covers the base fields, including the whole submenu tree.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        if (!super.equals(obj)) return false;

        ActionMenuItem that = (ActionMenuItem) obj;

        if (resizable != null ? !resizable.equals(that.resizable) : that.resizable != null) return false;
        if (openType != that.openType) return false;
        if (params != null ? !params.equals(that.params) : that.params != null) return false;
        if (permissions != null ? !permissions.equals(that.permissions) : that.permissions != null) return false;
        if (shortcut != null ? !shortcut.equals(that.shortcut) : that.shortcut != null) return false;

        return true;
    }

    /**
     * Folds the five extra fields into the base hash with the same multiply-by-31 scheme, so items
     * that are equal under equals get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (shortcut != null ? shortcut.hashCode() : 0);
        result = 31 * result + (openType != null ? openType.hashCode() : 0);
        result = 31 * result + (resizable != null ? resizable.hashCode() : 0);
        result = 31 * result + (permissions != null ? permissions.hashCode() : 0);
        result = 31 * result + (params != null ? params.hashCode() : 0);
        return result;
    }
}
