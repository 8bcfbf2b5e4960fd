/*
 * Holds a dialog's display settings: width and height as strings, plus four boolean flags. It also
 * keeps one overall inheritance state and a map of per-key inheritance states. The string
 * constants match the field names. reset returns every setting to its default of null sizes and
 * false flags, after which isDefaultProperties and isEmpty both report true.
 */
package com.telsaria.studio.common.model;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DialogProperties implements InheritanceMapHolder {

    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String CLOSEABLE = "closeable";
    public static final String FORCE_DIALOG = "forceDialog";
    public static final String MODAL = "modal";
    public static final String RESIZABLE = "resizable";

    /**
     * A single state for the object as a whole; null until set.
     */
    private InheritanceState inheritanceState;
    /**
     * Starts as an empty HashMap, so getInheritanceMap returns null only if setInheritanceMap was
     * given null.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    /**
     * Kept as strings, not numbers; in the default checks a blank size counts the same as null.
     */
    private String width;
    private String height;
    private boolean closeable;
    private boolean forceDialog;
    private boolean modal;
    private boolean resizable;

    public void reset() {
        setWidth(null);
        setHeight(null);
        setCloseable(false);
        setForceDialog(false);
        setModal(false);
        setResizable(false);
    }

    /**
     * A blank size such as null, "" or "  " counts as unset, so after setWidth("  ") this still
     * returns true when all flags are false.
     */
    public boolean isDefaultProperties() {
        return StringUtils.isBlank(width) && StringUtils.isBlank(height) &&
                !closeable && !forceDialog && !modal && !resizable;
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
     * Replaces the map reference itself; the passed map is held, not copied.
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

    /**
     * Same test as isDefaultProperties with the flags in another order, so the two always give the
     * same answer.
     */
    public boolean isEmpty() {
        return StringUtils.isBlank(width) && StringUtils.isBlank(height) &&
                !closeable && !modal && !resizable && !forceDialog;
    }
}
