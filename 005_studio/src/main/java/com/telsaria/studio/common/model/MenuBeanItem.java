package com.telsaria.studio.common.model;

import java.util.Objects;

/**
 * A menu item that calls a bean method.
 */
public class MenuBeanItem extends MenuItem {

    public static final String BEAN = "bean";

    public static final String BEAN_METHOD = "beanMethod";

    protected String bean;

    protected String beanMethod;

    protected String shortcut;

    /**
     * parent is set from the argument, not copied. super.copyFrom copies scalar fields only, so
     * the copy starts with the empty submenu list from the implicit MenuItem() call.
     */
    public MenuBeanItem(MenuBeanItem other, MenuItem parent) {
        super.copyFrom(other);
        shortcut = other.getShortcut();
        this.parent = parent;
        this.bean = other.bean;
        this.beanMethod = other.beanMethod;
    }

    public MenuBeanItem() {

    }

    public String getBean() {
        return bean;
    }

    public void setBean(String bean) {
        this.bean = bean;
    }

    public String getBeanMethod() {
        return beanMethod;
    }

    public void setBeanMethod(String beanMethod) {
        this.beanMethod = beanMethod;
    }

    public String getShortcut() {
        return shortcut;
    }

    public void setShortcut(String shortcut) {
        this.shortcut = shortcut;
    }

    /**
     * Adds bean and bean method to MenuItem's equality; shortcut is not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MenuBeanItem)) return false;
        if (!super.equals(o)) return false;
        MenuBeanItem that = (MenuBeanItem) o;
        return Objects.equals(bean, that.bean) &&
                Objects.equals(beanMethod, that.beanMethod);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), bean, beanMethod);
    }

    /**
     * Prints as "bean#method"; getItemIdentifier uses this when id is blank.
     */
    @Override
    public String toString() {
        return bean + '#' + beanMethod;
    }
}
