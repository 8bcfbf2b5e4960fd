/*
 * A horizontally scrolling box for the layout designer. It wraps an InternalScrollHorizontalLayout
 * as its content and records itself as that content's owner. Designer properties such as id,
 * internal UUID, style name, inheritance state and map, and the enabled and visible flags are kept
 * in its own fields. Only the enabled and visible setters also push their values to the underlying
 * Vaadin component; the other properties are just stored and returned. The two fixed-initial-size
 * methods give a starting size of 200 by 100 pixels.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.components.InternalScrollHorizontalLayout;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialHeight;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialWidth;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.HorizontalLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(HorizontalLayout.class)
@DisplayName("scrollBox")
public class HorizontalScrollBox extends ScrollBoxPanel implements GuiComponent, Container.Spacing,
        com.vaadin.ui.Layout.SpacingHandler, com.vaadin.ui.Layout.MarginHandler,
        FixedInitialHeight, FixedInitialWidth, ScrollBox {

    private String id;
    private InheritanceState inheritanceState;
    /**
     * Starts as an empty mutable map, so the getter returns a usable map until setInheritanceMap
     * replaces the reference; the setter stores the given map itself rather than copying its
     * entries.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    /**
     * Both flags start as true, which matches a newly built Vaadin component that is enabled and
     * visible.
     */
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    /**
     * Held only as designer data and never passed to setStyleName, so the style set in the
     * constructor is the one the widget shows.
     */
    private String componentStyleName;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String name) {
        componentStyleName = name;
    }

    public HorizontalScrollBox() {
        // The content layout must be handed to the superclass constructor; the cast on the next
        // line requires that content to implement InternalPart so it can store this box as its
        // owner.
        super(new InternalScrollHorizontalLayout());
        ((InternalPart) getContent()).setOwner(this);
        // The string is passed to ScrollBoxPanel unchanged; the box is built for sideways
        // scrolling over its horizontal content.
        setScrollBars("horizontal");
        setStyleName("studio-sd-scrollbox");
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
    public void setInternalId(UUID internalId) {
        this.internalId = internalId;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        // The field is stored first and then applied to the Vaadin component, so
        // isComponentEnabled and the widget state agree.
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
    public void setFixedInitialHeight() {
        // Gives a concrete 100 pixel height; together with setFixedInitialWidth's 200 pixels the
        // box starts at 200 by 100.
        setHeight(100, Sizeable.Unit.PIXELS);
    }

    @Override
    public void setFixedInitialWidth() {
        setWidth(200, Sizeable.Unit.PIXELS);
    }
}
