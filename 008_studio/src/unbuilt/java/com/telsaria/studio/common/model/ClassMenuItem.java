/*
 * Menu item that refers to a class by fully qualified name. Copies reuse MenuItem.copyFrom for the
 * common fields, and equality adds fqn on top of MenuItem's comparison. Its display text is used
 * by MenuItem.getItemIdentifier when no id is set.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

import com.telsaria.studio.common.TypeName;

public class ClassMenuItem extends MenuItem {
    public static final String CLASS = "class";
    public static final String FQN = "fqn";

    protected String fqn;
    protected String shortcut;

    /**
     * The submenu list stays the empty one from the implicit super(), because copyFrom does not
     * copy submenus.
     */
    public ClassMenuItem(ClassMenuItem m, MenuItem parent) {
        copyFrom(m);
        shortcut = m.getShortcut();
        this.parent = parent;
        this.fqn = m.fqn;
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
        return Objects.equals(fqn, that.fqn);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), fqn);
    }

    @Override
    public String toString() {
        // A null, empty or whitespace-only fqn shows as "?". Otherwise the result is the simple
        // name that TypeName.fromFqn yields.
        return StringUtils.isBlank(fqn) ? "?" : TypeName.fromFqn(fqn).getSimpleName();
    }
}
