/*
 * Provides a horizontal scroll-box element for the layout designer, built on ScrollBoxPanel with
 * an InternalScrollHorizontalLayout as content. The constructor links that content back to this
 * box as its owner, passes "horizontal" to setScrollBars and sets the box's style name. Like the
 * other elements, it keeps model-side id, UUID, style name and inheritance data. Its enabled and
 * visible setters also update the Vaadin component. The fixed initial size methods give it 200 by
 * 100 pixels.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.components.InternalScrollHorizontalLayout;
import com.telsaria.studio.ui.sd.layout.gui.Container.Spacing;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialHeight;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialWidth;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Layout.MarginHandler;
import com.vaadin.ui.Layout.SpacingHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(HorizontalLayout.class)
@DisplayName("scrollBox")
public class HorizontalScrollBox extends ScrollBoxPanel implements Spacing, FixedInitialHeight, FixedInitialWidth, GuiComponent, ScrollBox, MarginHandler, SpacingHandler {

    private String id;
    private InheritanceState inheritanceState;
    /**
     * Starts as an empty map; the setter replaces it and the getter returns the live object, not a
     * copy.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    public HorizontalScrollBox() {
        // The content layout is created here; the next line casts getContent() to InternalPart and
        // makes this box its owner, which throws ClassCastException if the content is ever changed
        // to a type that is not an InternalPart.
        super(new InternalScrollHorizontalLayout());
        ((InternalPart) getContent()).setOwner(this);
        // Passes "horizontal" to ScrollBoxPanel's setScrollBars, then sets the style name;
        // setStyleName replaces any style names set before it.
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
    public void setInternalId(UUID uuid) {
        this.internalId = uuid;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        // Mirrors the model flag onto the Vaadin panel so the canvas reflects it; the getter still
        // reads the field.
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
        // Fixed initial height of 100 pixels.
        setHeight(100, Sizeable.Unit.PIXELS);
    }

    @Override
    public void setFixedInitialWidth() {
        // Fixed initial width of 200 pixels.
        setWidth(200, Sizeable.Unit.PIXELS);
    }

}
