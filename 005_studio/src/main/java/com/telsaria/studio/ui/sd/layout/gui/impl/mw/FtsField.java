/*
 * A Vaadin text field shown with the input prompt "Search...", holding the same common component
 * properties as the buttons and labels of this package, plus icon and caption strings for its
 * HasCaptionAndDescription64 and HasIcon64 roles. The enabled and visible setters apply the flag
 * to the field itself; every other setter only stores its value.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.TextField;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(TextField.class)
@DisplayName("ftsField")
public class FtsField extends TextField implements GuiComponent, GuiComponent.HasCaptionAndDescription64, GuiComponent.HasIcon64 {
    private String id;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private InheritanceState inheritanceState;
    /**
     * Starts empty and is handed out live by the getter; setInheritanceMap replaces the reference.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private String componentStyleName;
    private String icon;
    private String componentCaption;

    public FtsField() {
        // The prompt shows only while the field is empty; it is not the field's value, so getValue
        // still returns an empty string.
        setInputPrompt("Search...");
    }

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
        // Applies the flag to the text field too, so a disabled component also refuses typing on
        // screen.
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
        // Mirrors the flag onto the field, so hiding the component removes it from the rendered
        // UI.
        setVisible(componentVisible);
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        // Stored only; TextField.setCaption is not called, so nothing shown changes.
        this.componentCaption = componentCaption;
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        // Stores the icon name as text; no Vaadin icon resource is set on the field.
        this.icon = icon;
    }
}
