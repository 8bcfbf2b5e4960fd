/*
 * Wraps one menu config item and exposes its screen, shortcut, open type, resizable flag, params
 * and permissions as plain values. The class keeps no fields of its own: every getter reads live
 * from the config element, and every setter writes back to it. Its enums mirror the menu model's
 * enums and are converted by constant name in both directions. Params and permissions are rebuilt
 * as new wrapper lists on each call, and equality and hashing compare those derived values rather
 * than identity.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.dom.menu.MenuConfigItem;
import com.telsaria.studio.backend.dom.menu.ParamElement;
import com.telsaria.studio.backend.dom.menu.PermissionElement;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class MenuScreenItem extends MenuItem {

    protected MenuScreenItem(MenuConfigItem configItem) {
        super(configItem);
    }

    public String getScreen() {
        return getConfigItem().getScreen().getValue();
    }

    public void setScreen(String screenId) {
        getConfigItem().getScreen().setValue(screenId);
    }

    public List<Param> getParams() {
        // Each call builds a fresh list of new Param wrappers over the same elements, so a setName
        // or setValue on an item writes straight through to the config DOM.
        return getConfigItem().getParams().stream()
                .map(Param::new)
                .collect(Collectors.toList());
    }

    @Override
    public MenuConfigItem getConfigItem() {
        // The cast assumes the superclass was built with a MenuConfigItem; any other type throws
        // ClassCastException here.
        return (MenuConfigItem) configItem;
    }

    public List<Permission> getPermissions() {
        return getConfigItem().getPermissions().getPermissions().stream()
                .map(Permission::new)
                .collect(Collectors.toList());
    }

    public String getShortcut() {
        return getConfigItem().getShortcut().getValue();
    }

    public void setShortcut(String shortcut) {
        // Null, empty or whitespace-only input removes the shortcut definition instead of storing
        // blank text.
        if (StringUtils.isBlank(shortcut)) {
            getConfigItem().getShortcut().undefine();
        } else {
            getConfigItem().getShortcut().setValue(shortcut);
        }
    }

    public OpenType getOpenType() {
        com.telsaria.studio.backend.model.menu.MenuItem.OpenType openType = getConfigItem().getOpenType().getValue();
        // The conversion matches constants by name, so DIALOG maps to DIALOG. valueOf throws
        // IllegalArgumentException if the model enum holds a constant this enum lacks.
        return openType == null ? null : OpenType.valueOf(openType.name());
    }

    public void setOpenType(OpenType openType) {
        if (openType == null) {
            getConfigItem().getOpenType().undefine();
        } else {
            getConfigItem().getOpenType().setValue(com.telsaria.studio.backend.model.menu.MenuItem.OpenType.valueOf(openType.name()));
        }
    }

    public String getResizable() {
        // The flag is stored as a Boolean and surfaced as "true" or "false", and null stays null.
        Boolean resizable = getConfigItem().getResizable().getValue();
        return resizable == null ? null : resizable.toString();
    }

    public void setResizable(String resizable) {
        // Boolean.valueOf is case-insensitive and yields false for anything but "true", so "TRUE"
        // stores true while "yes" stores false.
        getConfigItem().getResizable().setValue(resizable == null ? null : Boolean.valueOf(resizable));
    }

    @Override
    public String toString() {
        String s = super.toString();
        // When the superclass text is null or empty, the screen id is shown instead.
        return StringUtils.defaultIfEmpty(s, getScreen());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        MenuScreenItem that = (MenuScreenItem) o;

        // Lists are compared element by element through Param and Permission equals, so the same
        // items in a different order make the two objects unequal.
        if (!Objects.equals(getResizable(), that.getResizable())) return false;
        if (getOpenType() != that.getOpenType()) return false;
        if (getParams() != null ? !getParams().equals(that.getParams()) : that.getParams() != null) return false;
        if (getPermissions() != null ? !getPermissions().equals(that.getPermissions()) : that.getPermissions() != null)
            return false;
        if (getShortcut() != null ? !getShortcut().equals(that.getShortcut()) : that.getShortcut() != null)
            return false;
        if (getScreen() != null ? !getScreen().equals(that.getScreen()) : that.getScreen() != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashing uses the same derived values that equals compares, which keeps the two methods
        // consistent.
        int result = super.hashCode();
        result = 31 * result + (getShortcut() != null ? getShortcut().hashCode() : 0);
        result = 31 * result + (getScreen() != null ? getScreen().hashCode() : 0);
        result = 31 * result + (getOpenType() != null ? getOpenType().hashCode() : 0);
        result = 31 * result + (getResizable() != null ? getResizable().hashCode() : 0);
        result = 31 * result + (getPermissions() != null ? getPermissions().hashCode() : 0);
        result = 31 * result + (getParams() != null ? getParams().hashCode() : 0);
        return result;
    }

    /**
     * Constant names must match the menu model's OpenType for the name-based conversion in
     * getOpenType and setOpenType.
     */
    public enum OpenType {
        NEW_TAB, DIALOG
    }

    /**
     * Views one param element; two Params are equal when name and value match, even if they wrap
     * different elements.
     */
    public static class Param {

        private ParamElement element;

        public Param(ParamElement element) {
            this.element = element;
        }

        public String getName() {
            return element.getName().getValue();
        }

        public void setName(String name) {
            element.getName().setValue(name);
        }

        public String getValue() {
            return element.getValue().getValue();
        }

        public void setValue(String value) {
            element.getValue().setValue(value);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Param that = (Param) o;
            return Objects.equals(getName(), that.getName()) && Objects.equals(getValue(), that.getValue());
        }

        @Override
        public int hashCode() {
            return Objects.hash(getName(), getValue());
        }
    }

    /**
     * Views one permission element and compares by type and target, not by element identity.
     */
    public static class Permission {

        private PermissionElement element;

        public Permission(PermissionElement element) {
            this.element = element;
        }

        public PermissionType getType() {
            // The element holds the menu model's enum, which has the same constants.
            com.telsaria.studio.backend.model.menu.Permission.PermissionType type = element.getType().getValue();
            // A missing type stays null instead of reaching valueOf, which would throw
            // NullPointerException on null.
            return type == null ? null : PermissionType.valueOf(type.name());
        }

        public void setType(PermissionType type) {
            // Null clears the stored type; otherwise the constant is mapped by name to the model
            // enum.
            element.getType().setValue(type == null ? null
                    : com.telsaria.studio.backend.model.menu.Permission.PermissionType.valueOf(type.name()));
        }

        public String getTarget() {
            return element.getTarget().getValue();
        }

        public void setTarget(String target) {
            element.getTarget().setValue(target);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Permission that = (Permission) o;
            return getType() == that.getType() && Objects.equals(getTarget(), that.getTarget());
        }

        @Override
        public int hashCode() {
            return Objects.hash(getType(), getTarget());
        }

        /**
         * These names must match the menu model's PermissionType constants, or the conversions
         * above throw.
         */
        public enum PermissionType {
            SCREEN, ENTITY_OP, ENTITY_ATTR, SPECIFIC
        }
    }
}
