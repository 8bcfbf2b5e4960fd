/*
 * Model of one action: its display and behaviour fields, plus inheritance data that links it to an
 * ancestor action it may extend. Fields read from source that the model does not know are kept as
 * strings in unknownProperties. equals and hashCode cover only part of the fields, so two actions
 * that differ only in description, openType, type, unknownProperties or inheritanceMap compare
 * equal.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.common.model.OpenType;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Action implements InheritableModel {
    private String id;
    private String caption;
    private String description;
    private OpenType openType;
    private String icon;
    private String invoke;
    private String shortcut;
    private String type;
    private Boolean enable;
    private Boolean visible;

    /**
     * Live map with no setter; callers add entries through the getter.
     */
    private Map<String, String> unknownProperties = new HashMap<>();
    /**
     * The action this one inherits from, if any; equals and hashCode follow this link, so they
     * walk the whole ancestor chain.
     */
    private Action ancestor;
    private InheritanceState inheritanceState;
    /**
     * Per-property inheritance state, keyed by property name; the getter returns the live map.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    public Action() {
    }

    public Action(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public Action getAncestor() {
        return ancestor;
    }

    public void setAncestor(Action ancestor) {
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

    public OpenType getOpenType() {
        return openType;
    }

    public void setOpenType(OpenType openType) {
        this.openType = openType;
    }

    /**
     * Compares enable, visible, id, caption, icon, invoke, shortcut, inheritanceState and
     * ancestor, in that order; description, openType, type, unknownProperties and inheritanceMap
     * take no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Action action = (Action) o;

        if (enable != action.enable) {
            return false;
        }
        if (visible != action.visible) {
            return false;
        }
        if (!Objects.equals(id, action.id)) {
            return false;
        }
        if (!Objects.equals(caption, action.caption)) {
            return false;
        }
        if (!Objects.equals(icon, action.icon)) {
            return false;
        }
        if (!Objects.equals(invoke, action.invoke)) {
            return false;
        }
        if (!Objects.equals(shortcut, action.shortcut)) {
            return false;
        }
        if (inheritanceState != action.inheritanceState) {
            return false;
        }
        return Objects.equals(ancestor, action.ancestor);
    }

    @Override
    public int hashCode() {
        // Each field folds in with the multiplier 31, and a null field counts as 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (caption != null ? caption.hashCode() : 0);
        result = 31 * result + (icon != null ? icon.hashCode() : 0);
        result = 31 * result + (invoke != null ? invoke.hashCode() : 0);
        result = 31 * result + (shortcut != null ? shortcut.hashCode() : 0);
        // TRUE adds 1, while FALSE and null both add 0.
        result = 31 * result + (Boolean.TRUE.equals(enable) ? 1 : 0);
        result = 31 * result + (Boolean.TRUE.equals(visible) ? 1 : 0);
        result = 31 * result + (inheritanceState != null ? inheritanceState.hashCode() : 0);
        result = 31 * result + (ancestor != null ? ancestor.hashCode() : 0);
        return result;
    }
}
