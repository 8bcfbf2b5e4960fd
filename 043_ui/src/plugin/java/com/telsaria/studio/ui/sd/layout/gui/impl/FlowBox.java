/*
 * Models a flow box container on the designer canvas as an editable horizontal layout whose
 * @VaadinComponent annotation names CssLayout. The caption, icon, CSS, expand and inheritance
 * setters only store their values. The enabled, visible, alignment, description, margin, spacing
 * and expand-ratio setters also apply the value to the Vaadin layout, and their getters return the
 * stored field. getOwnComponents returns the children that are themselves designer components, so
 * callers walking the component tree skip plain Vaadin children.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableHorizontalLayout;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The annotation names CssLayout even though this class extends a horizontal layout for editing.
 */
@VaadinComponent(com.vaadin.ui.CssLayout.class)
@DisplayName("flowBox")
public class FlowBox extends EditableHorizontalLayout implements Container.ExpandingHorizontally, Container.Spacing,
        GuiComponent, GuiComponent.HasCaptionAndDescription64, GuiComponent.HasIcon64 {

    private String id;

    private boolean expandable = true;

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
     * All margins start off; getMargin reports this field, which setMargin keeps in step with the
     * layout.
     */
    private MarginInfo marginInfo = new MarginInfo(false);

    /**
     * Starts false, and setSpacing updates it together with the layout's own spacing.
     */
    private boolean spacing;

    /**
     * Holds the expand setting as given; nothing in this class applies it to the layout.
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
        // Unlike the filter, a flow box shows no label, so changing the id changes nothing
        // visible.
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
     * Builds a new list on each call, keeping the children's order and skipping any child that is
     * not a GuiComponent; with no such children the result is an empty list.
     */
    @Override
    public Collection<GuiComponent> getOwnComponents() {
        List<GuiComponent> list = new ArrayList<>();
        for (Component component : components) {
            if (component instanceof GuiComponent) {
                list.add(((GuiComponent) component));
            }
        }
        return list;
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
        // The Vaadin description is set first, and the field then holds the same text for
        // getDescription.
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
        // Applies spacing to the layout before storing it, in the same order as setMargin.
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
        // Applied only under an ordered-layout parent, for example a ratio of 2.0 inside a
        // vertical box; otherwise the ratio is just kept in the field.
        if (this.getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) this.getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public String getClassQualifiedName() {
        // Fixed qualified class name returned for every flow box.
        return "com.telsaria.cuba.gui.components.FlowBoxLayout";
    }
}
