/*
 * Represents a menu entry that calls a method on a named bean. It reads and writes the bean name,
 * method name and shortcut directly on the backing MenuConfigItem DOM element, so the wrapper
 * keeps no copies of its own. Equality and hashing add the bean and method to the fields that
 * MenuItem compares.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.dom.menu.MenuConfigItem;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class MenuBeanItem extends MenuItem {
    protected MenuBeanItem(MenuConfigItem configItem) {
        super(configItem);
    }

    public String getBean() {
        return getConfigItem().getBean().getValue();
    }

    public void setBean(String bean) {
        getConfigItem().getBean().setValue(bean);
    }

    public String getBeanMethod() {
        return getConfigItem().getBeanMethod().getValue();
    }

    public void setBeanMethod(String beanMethod) {
        getConfigItem().getBeanMethod().setValue(beanMethod);
    }

    @Override
    public MenuConfigItem getConfigItem() {
        // The cast holds because the only constructor accepts a MenuConfigItem.
        return (MenuConfigItem) super.getConfigItem();
    }

    public String getShortcut() {
        return getConfigItem().getShortcut().getValue();
    }

    public void setShortcut(String shortcut) {
        // A null or empty shortcut removes the attribute instead of storing an empty value.
        // Because this uses isEmpty rather than isBlank, a whitespace-only shortcut such as " " is
        // written as given.
        if (StringUtils.isEmpty(shortcut)) {
            getConfigItem().getShortcut().undefine();
        } else {
            getConfigItem().getShortcut().setValue(shortcut);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MenuBeanItem)) return false;
        if (!super.equals(o)) return false;
        MenuBeanItem that = (MenuBeanItem) o;
        // The shortcut takes no part in equals or hashCode, so two items that differ only by
        // shortcut compare equal.
        return Objects.equals(getBean(), that.getBean()) &&
                Objects.equals(getBeanMethod(), that.getBeanMethod());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), getBean(), getBeanMethod());
    }

    public String toString() {
        return getBean() + '#' + getBeanMethod();
    }
}
