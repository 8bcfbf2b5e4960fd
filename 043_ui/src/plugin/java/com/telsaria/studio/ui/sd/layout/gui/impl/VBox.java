/*
 * A vertical layout container for the designer that records its own spacing, margin, expand name
 * and common component properties. Margin, spacing, description, enabled, visible, alignment and
 * expand ratio are also sent to the underlying Vaadin layout, while caption, icon, style name, css
 * and expand are only stored. getOwnComponents exposes the children that are designer components.
 * setParent and initialize set the default sizing: full width after initialize, and full size when
 * the parent is a Panel.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.RatioLayout;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.intellij.openapi.project.Project;
import com.vaadin.shared.ui.MarginInfo;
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

import org.jetbrains.annotations.Nullable;

@VaadinComponent(VerticalLayout.class)
@DisplayName("vbox")
public class VBox extends EditableVerticalLayout implements Container.ExpandingVertically, Container.Spacing,
        GuiComponent, GuiComponent.HasCaptionAndDescription64, GuiComponent.HasIcon64, Initializable, RatioLayout {
    private String id;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String icon;
    private String componentCaption;
    private String css;
    private Alignment alignment = Alignment.TOP_LEFT;
    private String description;
    /**
     * MarginInfo(false) turns every side off. The value is held here because getMargin returns
     * this field rather than asking the superclass.
     */
    private MarginInfo marginInfo = new MarginInfo(false);
    private boolean spacing;
    /**
     * Only stored; setExpand does not change any child's expand ratio.
     */
    private String expand;
    private float boxExpandRatio;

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
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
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
    public Collection<GuiComponent> getOwnComponents() {
        List<GuiComponent> list = new ArrayList<>();
        // Walks the inherited child list in layout order and skips children that are not designer
        // components. A new list is built on each call, so changes the caller makes to it do not
        // affect the layout.
        for (Component component : components) {
            if (component instanceof GuiComponent) {
                list.add((GuiComponent) component);
            }
        }
        return list;
    }

    @Override
    public void setParent(HasComponents components) {
        // The superclass attach runs first. Only a Panel parent triggers full width and height.
        // Any other parent leaves the size as it is, including when the box is later moved out of
        // a Panel.
        super.setParent(components);
        if (components instanceof Panel) {
            setSizeFull();
        }
    }

    @Override
    public void initialize(@Nullable Project project) {
        // The project argument is ignored and may be null. Only the width is set to 100%, and the
        // height is left at its current value.
        setWidth("100%");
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
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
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
    public String getDescription() {
        return description;
    }

    @Override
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
        // Applies the margins to the layout, then stores the same object. For example, after
        // setMargin(new MarginInfo(true, false, true, false)), getMargin returns that instance
        // with top and bottom on.
        super.setMargin(marginInfo);
        this.marginInfo = marginInfo;
    }

    @Override
    public boolean isSpacing() {
        return spacing;
    }

    @Override
    public void setSpacing(boolean spacing) {
        // Sends the flag to the layout, then records it, so isSpacing reports the last value set
        // through here.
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

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // Applied only when the parent is an ordered layout; otherwise the value is kept but has
        // no effect on placement.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public String getClassQualifiedName() {
        // Returns a fixed class name whatever the box contains.
        return "com.telsaria.cuba.gui.components.VBoxLayout";
    }
}
