/*
 * A Label, hidden from construction, that holds the designer's settings for an "action" element.
 * These are an invoke string, a primary flag, a shortcut, a caption, an icon string, enabled and
 * visible flags, a component id, an internal UUID and inheritance state. Each setter only stores
 * its value and each getter returns it unchanged, with no checks or change events.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.HasEnable;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Visibility;
import com.vaadin.ui.Label;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DisplayName("action")
public class Action extends Label implements com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaption, com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasDescription,
        com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon, HasEnable,
        Identifiable, NoGuiComponent, Visibility {

    private InheritanceState inheritanceState;
    /**
     * Starts as an empty HashMap. setInheritanceMap stores the given map itself in place of this
     * one, so a null argument makes the getter return null.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private String invoke;
    private boolean primary;
    private String shortcut;


    /**
     * These caption, enabled, icon and visible fields are kept apart from the Label's own Vaadin
     * state. Setting componentVisible to true does not make the hidden Label visible, for
     * instance.
     */
    private String captionComponent;
    /**
     * Enabled and visible both default to true, while caption and icon start as null.
     */
    private boolean componentEnabled = true;
    private String componentIcon;
    private boolean componentVisible = true;

    private String componentId;

    /**
     * Stays null until setInternalId is called.
     */
    private UUID internalId;

    public Action() {
        // The Label itself is hidden and is never shown on the canvas.
        setVisible(false);
    }

    public String getInvoke() {
        return invoke;
    }

    public void setInvoke(String invokeString) {
        this.invoke = invokeString;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean isPrimary) {
        this.primary = isPrimary;
    }

    public String getShortcut() {
        return shortcut;
    }

    public void setShortcut(String shortcut) {
        this.shortcut = shortcut;
    }

    @Override
    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    @Override
    public void setInheritanceState(InheritanceState state) {
        this.inheritanceState = state;
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    @Override
    public void setInheritanceMap(Map<String, InheritanceState> map) {
        this.inheritanceMap = map;
    }

    @Override
    public String getComponentCaption() {
        return captionComponent;
    }

    @Override
    public void setComponentCaption(String caption) {
        this.captionComponent = caption;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
    }

    @Override
    public String getIconString() {
        return componentIcon;
    }

    @Override
    public void setIconString(String icon) {
        this.componentIcon = icon;
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
    }

    @Deprecated
    @Override
    public String getId() {
        // Returns Vaadin's own component id, which is distinct from the componentId field.
        return super.getId();
    }

    @Override
    public String getComponentId() {
        return componentId;
    }

    @Override
    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    @Override
    public UUID getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(UUID internalId) {
        this.internalId = internalId;
    }
}
