/*
 * Menu entry identified by a fully qualified class name and a shortcut, built on top of MenuItem.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.ClassNames;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class ClassMenuItem extends MenuItem {
    public static final String CLASS_KEY = "class";
    public static final String FQN_KEY = "fqn";

    protected String fqn;
    protected String shortcut;

    /**
     * Copies the base fields, the shortcut and fqn, and links the copy to parentMenu. Submenus are
     * not copied, so the copy keeps the empty list from the no-arg MenuItem constructor.
     */
    public ClassMenuItem(ClassMenuItem menuItem, MenuItem parentMenu) {
        this.copyFrom(menuItem);
        this.shortcut = menuItem.getShortcut();
        this.parent = parentMenu;
        this.fqn = menuItem.fqn;
    }

    public ClassMenuItem() {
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ClassMenuItem)) return false;
        if (!super.equals(o)) return false;
        ClassMenuItem that = (ClassMenuItem) o;
        // The shortcut is not compared.
        return Objects.equals(fqn, that.fqn);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), fqn);
    }

    @Override
    public String toString() {
        // A null or blank fqn shows as "?". MenuItem.getItemIdentifier relies on this text when
        // the id is blank.
        return StringUtils.isBlank(fqn) ? "?" : ClassNames.parse(fqn).getShortName();
    }
}
