/*
 * Holds one menu action: its id, caption, description, icon, invoke, shortcut, open mode and two
 * boxed flags. It also keeps a map of extra string properties and a link to an ancestor action,
 * with one inheritance state for the action and one per map key. Both maps start empty and their
 * getters return the live map, so callers fill them in place. Equality and hashing cover the
 * identity, display and inheritance fields, and follow the ancestor chain recursively.
 */
package com.telsaria.studio.common.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MenuAction implements InheritanceMapHolder{

    private String id;
    private String caption;
    private String description;
    private OpenMode openType;
    private String icon;
    private String invoke;
    private String shortcut;
    /**
     * The boxed type gives each flag three possible values: null, true or false.
     */
    private Boolean enable;
    private Boolean visible;

    /**
     * Extra values keyed by string. There is no setter, so entries are added through the map
     * returned by getUnknownProperties.
     */
    private Map<String, String> unknownProperties = new HashMap<>();

    private MenuAction ancestor;
    private InheritanceState inheritanceState;

    /**
     * Per-key inheritance states, exposed through InheritanceMapHolder; the setter can replace the
     * whole map.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    public MenuAction() {
    }

    public MenuAction(String id) {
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

    /**
     * Returns the live map, not a copy, so any change the caller makes stays on this action.
     */
    public Map<String, String> getUnknownProperties() {
        return unknownProperties;
    }

    public MenuAction getAncestor() {
        return ancestor;
    }

    public void setAncestor(MenuAction ancestor) {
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

    public OpenMode getOpenType() {
        return openType;
    }

    public void setOpenType(OpenMode openType) {
        this.openType = openType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MenuAction that = (MenuAction) o;

        if (enable != that.enable) return false;
        if (visible != that.visible) return false;
        // Description, open type, unknown properties and the inheritance map are not compared, so
        // actions that differ only in those fields are equal.
        if (!Objects.equals(id, that.id)) return false;
        if (!Objects.equals(caption, that.caption)) return false;
        if (!Objects.equals(icon, that.icon)) return false;
        if (!Objects.equals(invoke, that.invoke)) return false;
        if (!Objects.equals(shortcut, that.shortcut)) return false;
        if (inheritanceState != that.inheritanceState) return false;
        // Compares ancestors with their own equals, which walks up the whole ancestor chain.
        if (!Objects.equals(ancestor, that.ancestor)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (caption != null ? caption.hashCode() : 0);
        result = 31 * result + (icon != null ? icon.hashCode() : 0);
        result = 31 * result + (invoke != null ? invoke.hashCode() : 0);
        result = 31 * result + (shortcut != null ? shortcut.hashCode() : 0);
        // Boolean.TRUE.equals maps both null and false to 0.
        result = 31 * result + (Boolean.TRUE.equals(enable) ? 1 : 0);
        result = 31 * result + (Boolean.TRUE.equals(visible) ? 1 : 0);
        result = 31 * result + (inheritanceState != null ? inheritanceState.hashCode() : 0);
        // The ancestor hash also recurses up the chain, in step with the ancestor check in equals.
        result = 31 * result + (ancestor != null ? ancestor.hashCode() : 0);
        return result;
    }
}
