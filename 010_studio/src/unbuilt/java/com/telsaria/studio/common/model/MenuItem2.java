/*
 * Mutable menu item with display properties, a map for properties that are not fields, and
 * inheritance data: an ancestor item, the item's own inheritance state and a state per key. equals
 * and hashCode both use id, caption, icon, invoke, shortcut, enable, visible, inheritanceState and
 * ancestor. They ignore description, openType and both maps, so items that differ only in those
 * count as equal.
 */
package com.telsaria.studio.common.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MenuItem2 implements InheritableElement {
    private String id;
    private String caption;
    private String description;
    private Screen$OpenType openType;
    private String icon;
    private String invoke;
    private String shortcut;
    /**
     * enable and visible are Boolean objects, so null, meaning never set, is a third value besides
     * true and false.
     */
    private Boolean enable;
    private Boolean visible;
    /**
     * Starts empty and has no setter, so entries go in through the live map returned by
     * getUnknownProperties.
     */
    private Map<String, String> unknownProperties = new HashMap<>();
    /**
     * The item this one inherits from, if any; equals and hashCode recurse into it, so comparing
     * two items walks both ancestor chains.
     */
    private MenuItem2 ancestor;
    private InheritanceState inheritanceState;
    /**
     * Inheritance state per key, returned live by getInheritanceMap as the InheritableElement
     * contract requires.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    public MenuItem2() {
    }

    /**
     * Sets only the id; every other field stays null, and both maps start empty.
     */
    public MenuItem2(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getInvoke() {
        return invoke;
    }

    public void setInvoke(String invoke) {
        this.invoke = invoke;
    }

    public String getShortcut() {
        return shortcut;
    }

    public void setShortcut(String shortcut) {
        this.shortcut = shortcut;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        this.inheritanceMap = inheritanceMap;
    }

    public Map<String, String> getUnknownProperties() {
        return unknownProperties;
    }

    public MenuItem2 getAncestor() {
        return ancestor;
    }

    public void setAncestor(MenuItem2 ancestor) {
        this.ancestor = ancestor;
    }

    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Screen$OpenType getOpenType() {
        return openType;
    }

    public void setOpenType(Screen$OpenType openType) {
        this.openType = openType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MenuItem2 menuItem2 = (MenuItem2) o;

        if (enable != menuItem2.enable) return false;
        if (visible != menuItem2.visible) return false;
        if (!Objects.equals(id, menuItem2.id)) return false;
        if (!Objects.equals(caption, menuItem2.caption)) return false;
        if (!Objects.equals(icon, menuItem2.icon)) return false;
        if (!Objects.equals(invoke, menuItem2.invoke)) return false;
        if (!Objects.equals(shortcut, menuItem2.shortcut)) return false;
        if (inheritanceState != menuItem2.inheritanceState) return false;
        return Objects.equals(ancestor, menuItem2.ancestor);
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (caption != null ? caption.hashCode() : 0);
        result = 31 * result + (icon != null ? icon.hashCode() : 0);
        result = 31 * result + (invoke != null ? invoke.hashCode() : 0);
        result = 31 * result + (shortcut != null ? shortcut.hashCode() : 0);
        // Null and false both add 0 here, so they hash alike while only Boolean true adds 1.
        result = 31 * result + (Boolean.TRUE.equals(enable) ? 1 : 0);
        result = 31 * result + (Boolean.TRUE.equals(visible) ? 1 : 0);
        result = 31 * result + (inheritanceState != null ? inheritanceState.hashCode() : 0);
        result = 31 * result + (ancestor != null ? ancestor.hashCode() : 0);
        return result;
    }
}
