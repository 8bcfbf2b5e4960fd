/*
 * Holds one action's attributes as mutable fields (identity, caption, description, open type,
 * icon, invoke target, shortcut and nullable enable and visible flags), plus a string map for
 * attributes with no field of their own. Through InheritanceAware it also carries inheritance
 * data: a link to an ancestor action, this action's own inheritance state and a per-key map of
 * states. Equality and hashing cover only part of these fields and follow the ancestor link, so
 * comparing two actions also compares their ancestor chains.
 */
package com.telsaria.studio.common.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Action implements InheritanceAware {

    private String id;
    private String caption;
    private String description;
    private Screen.OpenType openType;
    private String icon;
    private String invoke;
    private String shortcut;
    /**
     * Boxed, so the flag may be null as well as true or false; hashCode counts null the same as
     * false.
     */
    private Boolean enable;
    private Boolean visible;
    /** Attributes that have no dedicated property. */
    private Map<String, String> unknownProperties = new HashMap<>();

    /**
     * Parent in the inheritance chain; equals and hashCode recurse through it, so a chain of n
     * ancestors costs n nested comparisons.
     */
    private Action ancestor;
    private InheritanceState inheritanceState;
    /**
     * Starts empty and may be replaced wholesale by setInheritanceMap, after which the getter
     * returns the caller's own map object.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    public Action() {
    }

    public Action(String id) {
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

    public Screen.OpenType getOpenType() {
        return openType;
    }

    public void setOpenType(Screen.OpenType openType) {
        this.openType = openType;
    }

    /**
     * Description, open type, unknown properties and the inheritance map take no part in equality,
     * so two actions that differ only there are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        Action action = (Action) o;

        if (enable != action.enable)
            return false;

        if (visible != action.visible)
            return false;

        if (!Objects.equals(id, action.id))
            return false;

        if (!Objects.equals(caption, action.caption))
            return false;

        if (!Objects.equals(icon, action.icon))
            return false;

        if (!Objects.equals(invoke, action.invoke))
            return false;

        if (!Objects.equals(shortcut, action.shortcut))
            return false;

        if (inheritanceState != action.inheritanceState)
            return false;

        if (!Objects.equals(ancestor, action.ancestor))
            return false;

        return true;
    }

    /**
     * Mixes the same fields that equals compares in a chain that multiplies by 31. A flag adds 1
     * only when it is Boolean.TRUE, so null and FALSE both add 0. With only id set, the result is
     * id.hashCode() times 31 to the eighth power, wrapping on int overflow, with nothing added by
     * the other eight terms.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (caption != null ? caption.hashCode() : 0);
        result = 31 * result + (icon != null ? icon.hashCode() : 0);
        result = 31 * result + (invoke != null ? invoke.hashCode() : 0);
        result = 31 * result + (shortcut != null ? shortcut.hashCode() : 0);
        result = 31 * result + (Boolean.TRUE.equals(enable) ? 1 : 0);
        result = 31 * result + (Boolean.TRUE.equals(visible) ? 1 : 0);
        result = 31 * result + (inheritanceState != null ? inheritanceState.hashCode() : 0);
        result = 31 * result + (ancestor != null ? ancestor.hashCode() : 0);
        return result;
    }
}
