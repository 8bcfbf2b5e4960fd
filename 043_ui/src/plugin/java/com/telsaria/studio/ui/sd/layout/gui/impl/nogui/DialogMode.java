/*
 * Holds dialog window settings for a screen in a hidden, non-visual Label: size as strings,
 * position, and flags such as modal, closeable, resizable, maximized and close-on-click-outside,
 * together with the identity and inheritance data a NoGuiComponent carries. Each property is a
 * plain field behind a getter and setter, and nothing here validates the values or links them to
 * each other, so any checks belong to the code that reads them.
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

@VaadinComponent(value = Label.class)
@DisplayName("dialogMode")
public class DialogMode extends Label implements NoGuiComponent {
    /**
     * Inheritance data is stored exactly as given; getInheritanceMap returns this same map object,
     * so a caller that changes it changes this component's state, and setInheritanceMap replaces
     * the map outright, including with null.
     */
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private String id;

    /**
     * Width and height are kept as raw strings with no parsing, so whatever text was set, for
     * example "800px", comes back unchanged.
     */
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

    private String dialogWidth;
    private String dialogHeight;
    /**
     * Both coordinates start at -1 and keep that value until a setter assigns another; no range
     * check is made, so negative numbers pass through.
     */
    private int positionX = -1;
    private int positionY = -1;
    private boolean closeable;
    private boolean forceDialog;
    /**
     * Dialogs are modal unless setModal(false) is called, while every other boolean flag here
     * starts false.
     */
    private boolean modal = true;
    private boolean resizable;

    public boolean isCloseOnClickOutside() {
        return closeOnClickOutside;
    }

    public void setCloseOnClickOutside(boolean closeOnClickOutside) {
        this.closeOnClickOutside = closeOnClickOutside;
    }

    private boolean closeOnClickOutside;
    private boolean maximized;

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
        // The component is hidden as soon as it is created, so its settings sit in the layout
        // without being shown as a label.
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

    public boolean isMaximized() {
        return maximized;
    }

    public void setMaximized(boolean maximized) {
        this.maximized = maximized;
    }
}
