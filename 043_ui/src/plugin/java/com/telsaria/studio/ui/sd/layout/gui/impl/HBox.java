/*
 * Models a designer horizontal box as an editable Vaadin horizontal layout. Each setter keeps its
 * value in a field that the getter returns. Enabled, visible, description, margin, spacing,
 * alignment and expand ratio are also pushed to Vaadin, either on this layout, through
 * ComponentHelper, or on its parent. Caption, icon, css, style name and expand are only stored.
 * getOwnComponents exposes the designer children, and getClassQualifiedName gives one fixed class
 * name for every instance.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.RatioLayout;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableHorizontalLayout;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(HorizontalLayout.class)
@DisplayName("hbox")
public class HBox extends EditableHorizontalLayout implements Container.ExpandingHorizontally, Container.Spacing,
                GuiComponent, GuiComponent.HasCaptionAndDescription64, GuiComponent.HasIcon64, RatioLayout {
    /**
     * Designer-level component id; setComponentId stores it without calling Vaadin's setId.
     */
    private String id;
    private boolean expandable = true;

    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;

    /**
     * Both flags default to true, matching a new Vaadin component, which starts enabled and
     * visible, so field and layout agree until a setter runs.
     */
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;

    private String icon;

    private String componentCaption;
    private String css;
    /**
     * getAlign reports TOP_LEFT by default, but that value reaches Vaadin only once setAlign is
     * called.
     */
    private Alignment alignment = Alignment.TOP_LEFT;
    private String description;
    private MarginInfo marginInfo = new MarginInfo(false);

    private boolean spacing;

    private String expand;
    /**
     * Defaults to 0 and reaches the parent layout only through setBoxExpandRatio.
     */
    private float boxExpandRatio;

    public String getComponentStyleName() {
        return componentStyleName;
    }

    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    public String getComponentId() {
        return id;
    }

    public void setComponentId(String id) {
        this.id = id;
    }

    public UUID getInternalId() {
        return internalId;
    }

    public void setInternalId(UUID internalId) {
        this.internalId = internalId;
    }

    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        // The field is set before Vaadin's state. isComponentEnabled returns the stored value, not
        // Vaadin's isEnabled, which also depends on the parent.
        setEnabled(componentEnabled);
    }

    public boolean isComponentVisible() {
        return componentVisible;
    }

    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        // Same pattern as enabled: the stored flag is what isComponentVisible reports.
        setVisible(componentVisible);
    }

    @Override
    public Collection<GuiComponent> getOwnComponents() {
        List<GuiComponent> elements = new ArrayList<>();
        // Only children that are GuiComponent are collected, into a new list on each call, so
        // editing the result leaves the layout unchanged.
        for (Component childComponent : components) {
            if (childComponent instanceof GuiComponent) {
                elements.add((GuiComponent) childComponent);
            }
        }
        return elements;
    }

    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }

    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        this.inheritanceMap = inheritanceMap;
    }

    public String getComponentCaption() {
        return componentCaption;
    }

    public void setComponentCaption(String componentCaption) {
        // Unlike setDescription, this only stores the value and leaves the Vaadin caption of the
        // layout unchanged.
        this.componentCaption = componentCaption;
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        this.icon = icon;
    }

    public String getCss() {
        return css;
    }

    public void setCss(String css) {
        this.css = css;
    }

    public Alignment getAlign() {
        return alignment;
    }

    public void setAlign(Alignment alignment) {
        this.alignment = alignment;
        // The field is updated first, so getAlign returns the new alignment regardless of what
        // ComponentHelper does with this layout.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        super.setDescription(description);
        this.description = description;
    }

    @Override
    public MarginInfo getMargin() {
        return marginInfo;
    }

    @Override
    public void setMargin(MarginInfo marginInfo) {
        super.setMargin(marginInfo);
        this.marginInfo = marginInfo;
    }

    @Override
    public boolean isSpacing() {
        return spacing;
    }

    @Override
    public void setSpacing(boolean spacing) {
        super.setSpacing(spacing);
        this.spacing = spacing;
    }

    @Override
    public String getExpand() {
        return expand;
    }

    @Override
    public void setExpand(String expand) {
        this.expand = expand;
    }

    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // The ratio is pushed to the parent only at call time, so a box attached later keeps the
        // stored value without it being applied here. Vaadin shares a layout's spare space in
        // proportion to the ratios: two boxes with ratios 1 and 3 get 25% and 75% of it, and ratio
        // 0 gets none.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout)getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public String getClassQualifiedName() {
        // Returns the same constant for every instance, independent of the Vaadin HorizontalLayout
        // named in the class annotation.
        return "com.telsaria.cuba.gui.components.HBoxLayout";
    }
}
