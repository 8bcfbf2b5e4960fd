/*
 * Scroll box of the layout model that wraps an InternalScrollVerticalLayout as its content and
 * scrolls vertically under the "studio-sd-scrollbox" style. The constructor links that inner
 * layout back to this box through its owner. Default sizes for an undefined height and width
 * (100px and 100%) come from two getters, and initialize applies both. The class also carries the
 * same ids, style name, enabled and visible flags and inheritance data as the other impl classes.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.components.InternalScrollVerticalLayout;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.FixedUndefinedHeight;
import com.telsaria.studio.ui.sd.layout.gui.FixedUndefinedWidth;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.ui.Layout;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(VerticalLayout.class)
@DisplayName("scrollBox")
public class VerticalScrollBox extends ScrollBoxPanel implements
        ScrollBox,
        Container.Spacing,
        FixedUndefinedHeight, FixedUndefinedWidth,
        GuiComponent,
        Initializable,
        Layout.MarginHandler, Layout.SpacingHandler {

    private String id;
    private InheritanceState inheritanceState;
    /**
     * Empty map at start; the setter replaces it with the caller's own map instance.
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
    public void setComponentStyleName(String customStyleName) {
        this.componentStyleName = customStyleName;
    }

    public VerticalScrollBox() {
        // The content is created here and handed to ScrollBoxPanel. The cast on the next line
        // works only because getContent returns that same object; any content type not
        // implementing InternalPart would throw ClassCastException there.
        super(new InternalScrollVerticalLayout());
        ((InternalPart) getContent()).setOwner(this);

        setScrollBars("vertical");
        // setStyleName replaces the component's earlier user style names with this one, so it must
        // run after any style the superclass constructor set if that style is not meant to
        // survive.
        setStyleName("studio-sd-scrollbox");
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

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        // Stores the flag, then applies it to the Vaadin panel so both views of enabled agree.
        setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        // Same pattern for visibility: the getter returns the stored flag, and the panel is hidden
        // or shown to match it.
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
        // A new SizeValue is built on each call, so callers may change the returned object without
        // changing the default.
        return new SizeValue("100px");
    }

    @Override
    public SizeValue getUndefinedWidth() {
        return new SizeValue("100%");
    }

    @Override
    public void initialize() {
        // Each default is split into its numeric size and its unit by SizeValue and passed to
        // Vaadin as two arguments: the width from "100%", then the height from "100px".
        setWidth(
                getUndefinedWidth().getSize(),
                getUndefinedWidth().getSizeUnits()
        );
        setHeight(
                getUndefinedHeight().getSize(),
                getUndefinedHeight().getSizeUnits()
        );
    }
}
