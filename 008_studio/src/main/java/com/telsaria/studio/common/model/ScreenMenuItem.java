/*
 * Menu item that opens a screen by name. It extends MenuItem with a shortcut, an open type, a
 * resizable flag, and lists of Permission and Param entries. Constructors always start both lists
 * empty unless copying. The copy constructor duplicates the lists but shares their elements.
 * equals and hashCode add these fields on top of MenuItem's, so two items match only when the
 * inherited fields, the submenus and every screen-specific field agree.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class ScreenMenuItem extends MenuItem {
    /**
     * String keys exposed for other code; nothing in this class reads them.
     */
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
    /**
     * Both lists are non-null after any constructor, but setPermissions and setParams may replace
     * them with null, which equals and hashCode tolerate.
     */
    protected List<Permission> permissions;
    protected List<Param> params;
    protected String screen;

    /**
     * super() runs MenuItem's no-arg constructor, which leaves the id null and gives an empty
     * submenu list.
     */
    public ScreenMenuItem() {
        this.shortcut = null;
        this.permissions = new ArrayList<>();
        this.params = new ArrayList<>();
    }

    public ScreenMenuItem(String id, String shortcut) {
        super(id);
        this.shortcut = shortcut;
        this.permissions = new ArrayList<>();
        this.params = new ArrayList<>();
    }

    public ScreenMenuItem(String id) {
        super(id);
        this.permissions = new ArrayList<>();
        this.params = new ArrayList<>();
    }

    /**
     * @return screen name
     */
    public String getScreen() {
        return screen;
    }

    /**
     * @param screen screen name
     */
    public void setScreen(String screen) {
        this.screen = screen;
    }

    /**
     * Copies every field one by one instead of calling MenuItem.copyFrom. The submenu list stays
     * the empty one from the implicit super(), so children of m are not carried over. New
     * ArrayLists mean adding or removing on the copy leaves m untouched, but the Permission and
     * Param objects themselves are shared.
     */
    public ScreenMenuItem(ScreenMenuItem m, MenuItem parent) {
        this.id = m.getId();
        this.screen = m.getScreen();
        this.insertBefore = m.getInsertBefore();
        this.insertAfter = m.getInsertAfter();
        this.caption = m.getCaption();
        this.stylename = m.getStylename();
        this.description = m.getDescription();
        this.icon = m.getIcon();
        this.separator = m.isSeparator();

        this.shortcut = m.shortcut;
        this.openType = m.openType;
        this.resizable = m.resizable;
        this.parent = parent;

        this.permissions = new ArrayList<>(m.getPermissions());
        this.params = new ArrayList<>(m.getParams());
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
        // Guava's emptyToNull turns "" into null, so setResizable("") and setResizable(null) leave
        // the same state.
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
        // Delegates to MenuItem.toString, which returns the raw item id and may be null.
        return super.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // super.equals already requires the same runtime class and compares the inherited fields
        // plus the whole submenu list.
        if (!super.equals(o)) return false;

        ScreenMenuItem that = (ScreenMenuItem) o;

        if (resizable != null ? !resizable.equals(that.resizable) : that.resizable != null) return false;
        // Enum constants are singletons, so reference comparison is enough here and handles null.
        if (openType != that.openType) return false;
        if (params != null ? !params.equals(that.params) : that.params != null) return false;
        if (permissions != null ? !permissions.equals(that.permissions) : that.permissions != null) return false;
        if (shortcut != null ? !shortcut.equals(that.shortcut) : that.shortcut != null) return false;
        if (screen != null ? !screen.equals(that.screen) : that.screen != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Starts from MenuItem's hash, which covers the submenu tree, then folds in each
        // screen-specific field with the usual 31 multiplier.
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
