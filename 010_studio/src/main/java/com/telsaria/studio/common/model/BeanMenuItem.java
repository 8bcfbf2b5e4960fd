/*
 * Menu entry that names a bean, a method on that bean and a shortcut, on top of the common
 * MenuItem fields.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

public class BeanMenuItem extends MenuItem {

    public static final String BEAN_KEY = "bean";
    public static final String BEAN_METHOD_KEY = "beanMethod";

    protected String bean;
    protected String beanMethod;
    protected String shortcut;

    /**
     * Copies the base fields through copyFrom, then the shortcut, bean and method, and links the
     * copy to parentMenu. The source's submenus are not copied, so the copy keeps the empty list
     * made by the no-arg MenuItem constructor.
     */
    public BeanMenuItem(BeanMenuItem menuItem, MenuItem parentMenu) {
        this.copyFrom(menuItem);
        this.shortcut = menuItem.getShortcut();
        this.parent = parentMenu;
        this.bean = menuItem.bean;
        this.beanMethod = menuItem.beanMethod;
    }

    public BeanMenuItem() {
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BeanMenuItem)) return false;
        if (!super.equals(o)) return false;
        BeanMenuItem that = (BeanMenuItem) o;
        // The shortcut is not compared, so items that differ only in shortcut are equal.
        return Objects.equals(bean, that.bean) && Objects.equals(beanMethod, that.beanMethod);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), bean, beanMethod);
    }

    @Override
    public String toString() {
        // For example, bean "orders" and method "open" give "orders#open".
        // MenuItem.getItemIdentifier uses this text when the id is blank.
        return bean + '#' + beanMethod;
    }
}
