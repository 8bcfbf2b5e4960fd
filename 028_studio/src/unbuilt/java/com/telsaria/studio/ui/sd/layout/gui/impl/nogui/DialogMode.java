/*
 * Holds a screen's dialog-window settings in a hidden Label that is not a container: size strings,
 * a position, and flags for closing, modality, resizing and maximizing. Each setting is a plain
 * field that callers read and write, with modal on and every other flag off by default.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.Label;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The annotation is given Label, the same class this component extends.
 */
@VaadinComponent(Label.class)
@DisplayName("dialogMode")
public class DialogMode extends Label implements NoGuiComponent {

    private InheritanceState inheritanceState;
    /**
     * Starts empty, not null, so lookups work on a fresh instance.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    /**
     * Width and height are kept as strings that stay null until set; no format is checked here.
     */
    private String dialogWidth;
    private String dialogHeight;
    /**
     * These ints default to 0 when never set, and may be negative because the setters accept any
     * value.
     */
    private int positionX;
    private int positionY;
    private boolean closeable;
    private boolean forceDialog;
    /**
     * Only modal starts true; closeable, forceDialog, resizable, closeOnClickOutside and maximized
     * all start false.
     */
    private boolean modal = true;
    private boolean resizable;
    private boolean closeOnClickOutside;
    private boolean maximized;

    private UUID internalId;
    private String id;

    @Override
    public UUID getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(UUID internalId) {
        this.internalId = internalId;
    }

    @Override
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String id) {
        this.id = id;
    }

    public DialogMode() {
        super();
        // Hidden on creation; the Label only holds the settings below.
        setVisible(false);
    }

    @Override
    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    @Override
    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    @Override
    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        this.inheritanceMap = inheritanceMap;
    }

    public String getDialogWidth() {
        return dialogWidth;
    }

    public void setDialogWidth(String dialogWidth) {
        this.dialogWidth = dialogWidth;
    }

    public String getDialogHeight() {
        return dialogHeight;
    }

    public void setDialogHeight(String dialogHeight) {
        this.dialogHeight = dialogHeight;
    }

    public int getPositionX() {
        return positionX;
    }

    public void setPositionX(int positionX) {
        this.positionX = positionX;
    }

    public int getPositionY() {
        return positionY;
    }

    public void setPositionY(int positionY) {
        this.positionY = positionY;
    }

    public boolean isCloseable() {
        return closeable;
    }

    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }

    public boolean isForceDialog() {
        return forceDialog;
    }

    public void setForceDialog(boolean forceDialog) {
        this.forceDialog = forceDialog;
    }

    public boolean isModal() {
        return modal;
    }

    public void setModal(boolean modal) {
        this.modal = modal;
    }

    public boolean isResizable() {
        return resizable;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    public boolean isCloseOnClickOutside() {
        return closeOnClickOutside;
    }

    public void setCloseOnClickOutside(boolean closeOnClickOutside) {
        this.closeOnClickOutside = closeOnClickOutside;
    }

    public boolean isMaximized() {
        return maximized;
    }

    public void setMaximized(boolean maximized) {
        // Stored independently of dialogWidth and dialogHeight, which keep their values when this
        // flag is set.
        this.maximized = maximized;
    }
}
