/*
 * A horizontally scrolling box whose content is an InternalScrollHorizontalLayout handed to
 * ScrollBoxPanel. The constructor registers this box as the owner of that layout, turns on
 * horizontal scroll bars and applies the scroll box style name. Model values such as id,
 * inheritance data and style name are kept in fields; the enabled and visible setters also push
 * their flag to the widget. initialize gives the box its fixed default size, which
 * getUndefinedWidth and getUndefinedHeight supply.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.components.InternalScrollHorizontalLayout;
import com.telsaria.studio.ui.sd.layout.gui.Container.Spacing;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.FixedUndefinedHeight;
import com.telsaria.studio.ui.sd.layout.gui.FixedUndefinedWidth;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Layout.MarginHandler;
import com.vaadin.ui.Layout.SpacingHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(HorizontalLayout.class)
@DisplayName("scrollBox")
public class HorizontalScrollBox extends ScrollBoxPanel
        implements Spacing, FixedUndefinedHeight, FixedUndefinedWidth, GuiComponent, Initializable, ScrollBox, MarginHandler, SpacingHandler{

    private String id;
    private InheritanceState inheritanceState;
    /**
     * Starts empty rather than null; setInheritanceMap replaces the reference.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    /**
     * Kept only as a model value; the widget style is set in the constructor, not from this field.
     */
    private String componentStyleName;

    @Override
    public String getComponentStyleName() {
        return this.componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    public HorizontalScrollBox() {
        // The content layout must exist before the owner is set; the cast relies on getContent
        // returning a component that implements InternalPart and throws ClassCastException
        // otherwise.
        super(new InternalScrollHorizontalLayout());
        ((InternalPart)getContent()).setOwner(this);

        super.setScrollBars("horizontal");

        // Goes through super so the ScrollBoxPanel implementation sets the widget style; it is
        // independent of componentStyleName.
        super.setStyleName("studio-sd-scrollbox");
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
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        // Storing the flag and calling setEnabled together keeps the getter and the widget in
        // step.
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

    @Override
    public SizeValue getUndefinedHeight() {
        // A new SizeValue on each call, so a caller changing the returned value does not alter the
        // default.
        return new SizeValue("100px");
    }

    @Override
    public SizeValue getUndefinedWidth() {
        return new SizeValue("200px");
    }

    @Override
    public void initialize() {
        // Width and height each take size and unit from the same default string, so the two parts
        // always match.
        setWidth(getUndefinedWidth().getSize(), getUndefinedWidth().getSizeUnits());
        setHeight(getUndefinedHeight().getSize(), getUndefinedHeight().getSizeUnits());
    }
}
