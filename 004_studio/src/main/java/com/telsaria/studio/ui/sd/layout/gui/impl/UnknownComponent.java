/*
 * Shows a bordered-off vertical box whose only child is a centered label, "unknown" until setName
 * replaces its text, and which takes part in no drag-and-drop. It also holds the GUI model's
 * per-component state (ids, style name, enabled and visible flags, inheritance data) and a DOM
 * element passed in through setXml that nothing here reads. The enabled and visible setters record
 * the flag and push it to the Vaadin component, so the getters and the rendered state stay in
 * step.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.components.InternalLabel;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.vaadin.ui.Alignment;

import fi.jasoft.dragdroplayouts.client.ui.LayoutDragMode;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;

@DisplayName("unknown")
public class UnknownComponent extends EditableVerticalLayout implements BlackBox, GuiComponent {


    private String id;
    private Element xml;
    private InheritanceState inheritanceState;
    /**
     * Starts as an empty map, so the getter returns a usable map until setInheritanceMap is
     * called. The setter keeps the caller's map itself, so later changes the caller makes to it
     * show up here.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    /**
     * Both flags start true, which is a new Vaadin component's enabled and visible state, so the
     * getters agree with the widget before any setter runs.
     */
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private InternalLabel label;
    private UUID internalId;
    private String componentStyleName;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String customStyleName) {
        this.componentStyleName = customStyleName;
    }

    public UnknownComponent() {
        // Drag mode NONE keeps children from being dragged out, and clearing the drop handler
        // leaves the layout with nothing to accept drops.
        setDragMode(LayoutDragMode.NONE);
        setDropHandler(null);

        setMargin(true);

        // Kept in a field because setName later rewrites this label's text rather than adding a
        // new one.
        label = new InternalLabel("unknown");
        addComponent(label);
        setComponentAlignment(label, Alignment.MIDDLE_CENTER);
    }

    @Override
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String componentId) {
        this.id = componentId;
    }

    @Override
    public UUID getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(UUID internalId) {
        this.internalId = internalId;
    }

    public Element getXml() {
        return xml;
    }

    public void setXml(Element xml) {
        this.xml = xml;
    }

    public void setName(String name) {
        label.setValue(name);
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        // The flag is stored before the Vaadin call, and isComponentEnabled reads only the stored
        // flag, not the widget's own state.
        this.componentEnabled = componentEnabled;
        setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        setVisible(componentVisible);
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
}
