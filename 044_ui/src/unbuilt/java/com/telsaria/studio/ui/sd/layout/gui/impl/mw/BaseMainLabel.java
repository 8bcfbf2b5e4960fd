/*
 * Wraps a Vaadin label as a GuiComponent, holding ids, inheritance data, style name, CSS and
 * expand ratio in fields. Only the enabled, visible and expand ratio setters affect the rendered
 * widget or its parent layout. The rest are plain stores read back by their getters.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Label;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class BaseMainLabel extends Label implements GuiComponent {
    private String id;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private InheritanceState inheritanceState;
    /**
     * Default empty HashMap; the getter hands out this same instance, so caller changes to it
     * persist in the label.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private String componentStyleName;
    private String css;
    private float boxExpandRatio;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    /**
     * Only records the name; the label's Vaadin style names are left unchanged.
     */
    @Override
    public void setComponentStyleName(String styleName) {
        this.componentStyleName = styleName;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    /**
     * Writes the flag and calls setEnabled so the field and the widget agree.
     */
    @Override
    public void setComponentEnabled(boolean enabled) {
        this.componentEnabled = enabled;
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
    public void setInternalId(UUID uuid) {
        this.internalId = uuid;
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
    public boolean isComponentVisible() {
        return componentVisible;
    }

    /**
     * Same pairing as the enabled setter: the field and Vaadin visibility are updated together.
     */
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
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    /**
     * Stores the ratio, then applies it only when the current parent is an AbstractOrderedLayout;
     * with no parent or another container type the value waits unused in the field.
     */
    @Override
    public void setBoxExpandRatio(float ratio) {
        this.boxExpandRatio = ratio;
        if (getParent() instanceof AbstractOrderedLayout) {
            AbstractOrderedLayout parent = (AbstractOrderedLayout) getParent();
            parent.setExpandRatio(this, ratio);
        }
    }

    /**
     * Fixed namespace and prefix "main", never null here.
     */
    @Nullable
    @Override
    public String getXmlns() {
        return "http://schemas.telsaria.com/cuba/mainwindow.xsd";
    }

    @Nullable
    @Override
    public String getXmlnsPrefix() {
        return "main";
    }
}
