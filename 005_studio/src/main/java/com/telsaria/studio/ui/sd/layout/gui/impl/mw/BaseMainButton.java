/*
 * A Vaadin button that carries the common component properties of the layout model: id, internal
 * UUID, style name, inheritance state and map, and icon and caption strings. The enabled and
 * visible setters also push their value onto the button itself, while every other setter only
 * stores its value. Subclasses set the real Vaadin icon and style names in their constructors.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.vaadin.ui.Button;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BaseMainButton extends Button implements GuiComponent, GuiComponent.HasDescription, GuiComponent.HasIcon, GuiComponent.HasCaption {

    private String id;
    /**
     * Both start true, matching the default state of a new Vaadin button.
     */
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private InheritanceState inheritanceState;
    /**
     * Empty at start; the getter hands out this live map and the setter replaces the reference.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private String componentStyleName;
    private String icon;
    private String componentCaption;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        // Keeps the Vaadin button in step with the stored flag, so a disabled component also
        // rejects clicks on screen.
        setEnabled(componentEnabled);
    }

    @Override
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String id) {
        this.id = id;
    }

    @Override
    public UUID getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(UUID id) {
        this.internalId = id;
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
    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        this.inheritanceMap = inheritanceMap;
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        // Mirrors the flag onto the button, so a hidden component is left out of the rendered UI
        // as well.
        setVisible(componentVisible);
    }

    @Override
    public String getIconString() {
        return this.icon;
    }

    @Override
    public void setIconString(String icon) {
        // Only stores the icon name; the button's Vaadin icon is not changed here.
        this.icon = icon;
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        // Stores the caption text only; Button.setCaption is not called, so the shown caption
        // stays as it was.
        this.componentCaption = componentCaption;
    }
}
