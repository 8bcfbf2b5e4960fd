package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableHorizontalLayout;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Design-time horizontal panel for buttons; its own components are its GuiComponent children.
 */
@VaadinComponent(HorizontalLayout.class)
@DisplayName("buttonsPanel")
public class ButtonsPanel extends EditableHorizontalLayout implements Container.ExpandingHorizontally, GuiComponent, Initializable {

    private String id;

    private boolean alwaysVisible;

    private InheritanceState inheritanceState;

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
    public void setComponentEnabled(boolean isComponentEnabled) {
        this.componentEnabled = isComponentEnabled;
        // Keeps the stored flag and the live Vaadin enabled state in step.
        setEnabled(isComponentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean isComponentVisible) {
        this.componentVisible = isComponentVisible;
        // Keeps the stored flag and the live Vaadin visibility in step.
        setVisible(isComponentVisible);
    }

    @Override
    public void initialize(@Nullable Project project) {
        // Spacing is switched on so buttons are not drawn flush against each other.
        setSpacing(true);
    }

    public boolean isAlwaysVisible() {
        return alwaysVisible;
    }

    public void setAlwaysVisible(boolean alwaysVisible) {
        // Stored only; this flag does not change the panel's Vaadin visibility.
        this.alwaysVisible = alwaysVisible;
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
    public Collection<GuiComponent> getOwnComponents() {
        List<GuiComponent> allOwn = new ArrayList<>();
        // The cast requires the inherited components field to be a LinkedList; any other list type
        // throws ClassCastException.
        for (Component component : (LinkedList<Component>) components) {
            // Children that are not GuiComponents are skipped. A fresh list is returned, so
            // callers cannot alter the layout through it.
            if (component instanceof GuiComponent) {
                allOwn.add((GuiComponent) component);
            }
        }
        return allOwn;
    }

    private String css;
    private Alignment alignment = Alignment.TOP_LEFT;
    private float boxExpandRatio;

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
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // Applied only when the parent is an ordered layout, as the plug-in's DateField does.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public String getClassQualifiedName() {
        return "com.telsaria.cuba.gui.components.ButtonsPanel";
    }
}
