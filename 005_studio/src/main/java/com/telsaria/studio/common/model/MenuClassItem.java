/*
 * Menu item that refers to a class by its fully qualified name and may carry a keyboard shortcut.
 * Equality adds the class name to the base item's checks, and the display text falls back to "?"
 * when no class name is set.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.ClassName;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class MenuClassItem extends MenuItem {

    public static final String CLASS = "class";

    public static final String FQN = "fqn";

    protected String fqn;

    protected String shortcut;


    /**
     * The implicit base constructor leaves an empty submenu list; copyFrom then copies only the
     * base item's own fields, so the children of other are not copied here.
     */
    public MenuClassItem(MenuClassItem other, MenuItem parent) {
        super.copyFrom(other);
        shortcut = other.getShortcut();
        this.parent = parent;
        this.fqn = other.fqn;
    }

    public MenuClassItem() {

    }

    public String getFqn() {
        return fqn;
    }

    public void setFqn(String fqn) {
        this.fqn = fqn;
    }

    public String getShortcut() {
        return shortcut;
    }

    public void setShortcut(String shortcut) {
        this.shortcut = shortcut;
    }

    /**
     * Builds on MenuItem.equals, whose exact-class check means a MenuClassItem only equals an item
     * of the same runtime class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MenuClassItem)) return false;
        if (!super.equals(o)) return false;
        MenuClassItem that = (MenuClassItem) o;
        return Objects.equals(fqn, that.fqn);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), fqn);
    }

    /**
     * Also serves as the identifier that getItemIdentifier returns when the item has a blank id.
     */
    @Override
    public String toString() {
        return StringUtils.isBlank(fqn) ? "?" : ClassName.from(fqn).getSimple();
    }
}
