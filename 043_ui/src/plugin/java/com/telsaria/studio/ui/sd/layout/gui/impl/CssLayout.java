package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Rendered in the designer as a Vaadin VerticalLayout, so children always stack vertically here
 * whatever CSS the layout would get.
 */
@VaadinComponent(VerticalLayout.class)
@DisplayName("cssLayout")
public class CssLayout extends EditableVerticalLayout implements GuiComponent, Container
                                           , GuiComponent.HasCaptionAndDescription64
                                           , GuiComponent.HasIcon64 {

    private String id;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String icon;
    private String componentCaption;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }
    @Override
    public void setComponentStyleName(String name) {
        componentStyleName=name;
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
        this.setEnabled(componentEnabled);
    }
    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }
    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        this.setVisible(componentVisible);
    }

    /**
     * Builds a new list holding only children that are GuiComponent; other Vaadin components are
     * skipped. A layout with no such children yields an empty list.
     */
    @Override
    public Collection<GuiComponent> getOwnComponents() {
        List<GuiComponent> list=new ArrayList<>();
        for(Component component:components){
            if(component instanceof  GuiComponent){
                list.add((GuiComponent)component);
            }
        }
        return list;
    }

    @Override
    public void setParent(HasComponents parent) {
        super.setParent(parent);

        // Inside a Panel the layout is sized full so it fills the panel's content. This runs after
        // super.setParent has attached it. Moving it out of a Panel later does not undo the full
        // size.
        if (parent instanceof Panel) {
            setSizeFull();
        }
    }

    @Override
    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    @Override
    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState=inheritanceState;
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    @Override
    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        this.inheritanceMap=inheritanceMap;
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String caption) {
        // Caption and icon are only stored for the model; nothing is shown on the layout.
        componentCaption=caption;
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        this.icon=icon;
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
        return "com.telsaria.cuba.gui.components.CssLayout";
    }
}
