/*
 * Holds the settings of a window, namely a width and a height kept as strings plus four on/off
 * flags, together with an inheritance state and a map of inheritance states keyed by string. reset
 * returns the six settings to their defaults and isDefaultProperties tests for that state, while
 * the inheritance data is handled only through its own getters and setters.
 */
package com.telsaria.studio.common.model;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class WindowProperties implements InheritanceAware {

    /**
     * Names of the six window properties, one per setting field, as plain strings.
     */
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String CLOSEABLE = "closeable";
    public static final String FORCE_DIALOG = "forceDialog";
    public static final String MODAL = "modal";
    public static final String RESIZABLE = "resizable";

    private InheritanceState inheritanceState;
    /**
     * Starts as an empty HashMap, so getInheritanceMap returns non-null until setInheritanceMap
     * assigns another map, null included.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    private String width;
    private String height;
    private boolean closeable;
    private boolean forceDialog;
    private boolean modal;
    private boolean resizable;

    /**
     * Clears only the six settings; inheritanceState and inheritanceMap keep their values.
     */
    public void reset() {
        setWidth(null);
        setHeight(null);
        setCloseable(false);
        setForceDialog(false);
        setModal(false);
        setResizable(false);
    }

    /**
     * True right after reset, and also when width or height is "" or whitespace such as "  ",
     * because isBlank accepts those; getWidth still returns such a value unchanged.
     */
    public boolean isDefaultProperties() {
        return StringUtils.isBlank(width)
                && StringUtils.isBlank(height)
                && !closeable
                && !forceDialog
                && !modal
                && !resizable;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public boolean getCloseable() {
        return closeable;
    }

    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }

    public boolean getForceDialog() {
        return forceDialog;
    }

    public void setForceDialog(boolean forceDialog) {
        this.forceDialog = forceDialog;
    }

    public boolean getModal() {
        return modal;
    }

    public void setModal(boolean modal) {
        this.modal = modal;
    }

    public boolean getResizable() {
        return resizable;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    /**
     * Stores the given map reference itself, so later changes through either reference show in
     * both.
     */
    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        this.inheritanceMap = inheritanceMap;
    }

    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }
}
