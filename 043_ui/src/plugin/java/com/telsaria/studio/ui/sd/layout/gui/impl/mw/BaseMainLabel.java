/*
 * Abstract Vaadin Label that holds the same component model as the button base, without caption,
 * icon or description, which subclasses add only if they need them. The enabled, visible,
 * alignment and expand ratio setters reach the widget; the style name, CSS, ids and inheritance
 * data are only stored. Subclasses set the label text and report the runtime class name.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Label;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public abstract class BaseMainLabel extends Label implements GuiComponent {

    private String id;
    private boolean componentEnabled = true;
    /**
     * Starts true, in step with Vaadin's default, so model and widget agree before any setter
     * runs.
     */
    private boolean componentVisible = true;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;

    private String componentStyleName;
    private String css;
    private Alignment alignment = Alignment.TOP_LEFT;

    private float boxExpandRatio;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        // Plain storage; the Label's own style names stay as the subclass constructor set them.
        this.componentStyleName = componentStyleName;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean enabled) {
        this.componentEnabled = enabled;
        // Updates the model flag and the Label's enabled state together, so reading either one
        // gives the same answer.
        setEnabled(enabled);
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
    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    @Override
    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        // The live map, not a copy; callers that add entries change this label's inheritance data.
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
    public void setComponentVisible(boolean visible) {
        this.componentVisible = visible;
        setVisible(visible);
    }

    @Override
    public String getCss() {
        return css;
    }

    @Override
    public void setCss(String css) {
        this.css = css;
    }

    @Override
    public Alignment getAlign() {
        return alignment;
    }

    @Override
    public void setAlign(Alignment alignment) {
        this.alignment = alignment;
        // Runs whether or not the label is attached, after the new value is stored.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // When the parent is not an ordered layout, or is null, the ratio is only stored and has
        // no effect on layout.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Nullable
    @Override
    public String getXmlns() {
        return "http://schemas.telsaria.com/cuba/mainwindow.xsd";
    }

    @Nullable
    @Override
    public String getXmlnsPrefix() {
        // Fixed prefix, the same for every label subclass.
        return "main";
    }
}
