/*
 * Menu item that names a bean and a method on it. Copies pull the shared MenuItem fields through
 * copyFrom and then the bean fields. Equality adds bean and beanMethod to MenuItem's comparison.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

public class BeanMenuItem extends MenuItem {
    public static final String BEAN = "bean";
    public static final String BEAN_METHOD = "beanMethod";

    protected String bean;
    protected String beanMethod;
    protected String shortcut;

    /**
     * The implicit super() gives an empty submenu list, and copyFrom does not touch submenus, so
     * children of m are not copied.
     */
    public BeanMenuItem(BeanMenuItem m, MenuItem parent) {
        copyFrom(m);
        shortcut = m.getShortcut();
        this.parent = parent;
        this.bean = m.bean;
        this.beanMethod = m.beanMethod;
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
        // Even though this check uses instanceof, super.equals then demands an identical runtime
        // class.
        if (!(o instanceof BeanMenuItem)) return false;
        if (!super.equals(o)) return false;
        BeanMenuItem m = (BeanMenuItem) o;
        return Objects.equals(bean, m.bean) &&
                Objects.equals(beanMethod, m.beanMethod);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), bean, beanMethod);
    }

    @Override
    public String toString() {
        // For bean "app_Service" and method "run" this gives "app_Service#run".
        // MenuItem.getItemIdentifier falls back to it when the id is blank.
        return bean + "#" + beanMethod;
    }
}
