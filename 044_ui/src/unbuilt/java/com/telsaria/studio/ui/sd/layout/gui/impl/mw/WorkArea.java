/*
 * A vertical layout that holds at most one child, and only an InitialLayout. initialize fills it
 * with a full-size InitialLayout whose component id is "initialLayout". Every addComponent call
 * empties the area first, so any later add replaces the current content. Other editor properties
 * are kept in fields, with enabled, visible and expand ratio also applied to the widget or parent.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

@DisplayName("workArea")
@VaadinComponent(VerticalLayout.class)
public class WorkArea extends EditableVerticalLayout implements GuiComponent, Initializable, SelectiveContainer {

    private String id;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private String componentStyleName;
    private String css;
    private float boxExpandRatio;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String styleName) {
        this.componentStyleName = styleName;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    /**
     * Sets the field and calls setEnabled so both report the same state.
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

    /**
     * Returns the stored map directly; no copy is made.
     */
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

    @Override
    public void setComponentVisible(boolean visible) {
        this.componentVisible = visible;
        setVisible(visible);
    }

    /**
     * Accepts only InitialLayout, matching the filter in addComponent.
     */
    @Override
    public boolean canContain(Component component) {
        return component instanceof InitialLayout;
    }

    /**
     * Creates the child through the overridden addComponent, so any existing content is cleared
     * first; setSizeFull makes it fill the area's width and height, and calling initialize again
     * replaces the previous InitialLayout.
     */
    @Override
    public void initialize() {
        InitialLayout il = new InitialLayout();
        il.setSizeFull();
        il.setComponentId("initialLayout");
        addComponent(il);
    }

    /**
     * Clearing comes before the type check, so adding anything else still removes the current
     * child and leaves the area empty. Re-adding the present InitialLayout removes it and attaches
     * it again.
     */
    @Override
    public void addComponent(Component component) {
        removeAllComponents();
        if (component instanceof InitialLayout) {
            super.addComponent(component);
        }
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
     * Pushed to the parent only when it is an AbstractOrderedLayout; otherwise just stored.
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
     * Returns the fixed namespace paired with the prefix "main".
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
