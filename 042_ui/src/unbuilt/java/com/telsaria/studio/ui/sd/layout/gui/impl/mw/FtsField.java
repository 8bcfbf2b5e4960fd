/*
 * Acts as a search text field for the layout designer: a Vaadin TextField that shows a prompt and
 * carries the GuiComponent state. Enabled and visible values are stored and also applied to the
 * field, while the id, internal id, style name and inheritance data are only kept for callers to
 * read back.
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
public class FtsField extends TextField implements GuiComponent {

    private String id;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;

    /**
     * Held apart from Vaadin's own style names; setComponentStyleName never applies it to the
     * field.
     */
    private String componentStyleName;

    public FtsField() {
        // Input prompt is hint text drawn while the field is empty; it is not set as the field's
        // value.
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
        // Applies the flag to the TextField as well as storing it, so a disabled entry cannot be
        // typed into.
        setEnabled(componentEnabled);
    }

    @Override
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String id) {
        // Plain assignment; the value is not checked for null or for duplicates among other
        // components.
        this.id = id;
    }

    @Override
    public UUID getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(UUID internalId) {
        this.internalId = internalId;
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
        // Keeps the caller's map itself, not a copy, and accepts null.
        this.inheritanceMap = inheritanceMap;
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        // Mirrors the flag through setVisible, keeping isComponentVisible and the rendered state
        // in step.
        setVisible(componentVisible);
    }
}
