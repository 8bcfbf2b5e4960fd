/*
 * Represents a menu entry bound to a class by its fully qualified name. It reads and writes that
 * name and the shortcut directly on the backing MenuConfigItem element. Equality extends
 * MenuItem's with the class name.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.dom.menu.MenuConfigItem;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class MenuClassItem extends MenuItem {
    protected MenuClassItem(MenuConfigItem configItem) {
        super(configItem);
    }

    public String getFqn() {
        return getConfigItem().getClassName().getValue();
    }

    public void setFqn(String fqn) {
        getConfigItem().getClassName().setValue(fqn);
    }

    public String getShortcut() {
        return getConfigItem().getShortcut().getValue();
    }

    public void setShortcut(String shortcut) {
        // Null or empty clears the shortcut attribute, while a whitespace-only value is stored
        // unchanged.
        if (StringUtils.isEmpty(shortcut)) {
            getConfigItem().getShortcut().undefine();
        } else {
            getConfigItem().getShortcut().setValue(shortcut);
        }
    }

    @Override
    public MenuConfigItem getConfigItem() {
        return (MenuConfigItem) super.getConfigItem();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MenuClassItem)) return false;
        if (!super.equals(o)) return false;
        MenuClassItem that = (MenuClassItem) o;
        // The shortcut is left out of equality and hashing, as in the bean variant.
        return Objects.equals(getFqn(), that.getFqn());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), getFqn());
    }

    public String toString() {
        return getFqn();
    }
}
