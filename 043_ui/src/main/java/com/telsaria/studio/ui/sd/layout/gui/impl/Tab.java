/*
 * Models a designer tab as an editable Vaadin vertical layout that may be placed only in a Vaadin
 * TabSheet. Each property setter stores its value in a field, and the matching getter returns that
 * field. The description, margin, spacing and caption setters also push the value to the Vaadin
 * layout underneath. A caption set through setComponentCaption is localized and then passed to
 * setCaption, which also updates this tab's header in the enclosing sheet.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.HasRequiredProperties;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

@VaadinComponent(VerticalLayout.class)
@DisplayName("tab")
public class Tab extends EditableVerticalLayout implements Container.ExpandingVertically, Container.Spacing,
        GuiComponent.HasCaption, GuiComponent.HasDescription, GuiComponent.HasIcon, HasRequiredProperties,
        Identifiable, Initializable, InternalPart {

    /**
     * Designer-level component id, kept apart from Vaadin's own id because setComponentId never
     * calls setId; getRequiredProperties lists ID as the one required property.
     */
    private String id;
    private boolean lazy;
    private InheritanceState inheritanceState;
    /**
     * Starts as an empty map, so getInheritanceMap returns null only if a caller passes null to
     * setInheritanceMap; the setter replaces the reference and does not copy entries.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;

    private String componentCaption;
    private String description;
    /**
     * MarginInfo(false) turns off all four sides, and getMargin returns this default. It reaches
     * the underlying layout only when setMargin is called, so until then it may differ from the
     * layout's own margin.
     */
    private MarginInfo marginInfo = new MarginInfo(false);
    private boolean spacing;
    private String icon;
    private String expand;

    @Override
    public void setCaption(String caption) {
        super.setCaption(caption);
        // keep the caption of the enclosing tab sheet's tab in sync
        if (getParent() instanceof com.vaadin.ui.TabSheet) {
            com.vaadin.ui.TabSheet tabSheet = (com.vaadin.ui.TabSheet) getParent();
            if (tabSheet != null) {
                // Writes the caption onto the sheet's Tab entry for this component, which holds
                // the header text shown in the sheet.
                tabSheet.getTab(this).setCaption(caption);
            }
        }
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

    public boolean isLazy() {
        return lazy;
    }

    public void setLazy(boolean lazy) {
        this.lazy = lazy;
    }

    @Override
    public Collection<GuiComponent> getOwnComponents() {
        List<GuiComponent> elements = new ArrayList<>();
        // components is the child list inherited from the layout base class. Children that are not
        // GuiComponent are left out, and a new list is built on each call, so changing the result
        // does not change the layout.
        for (Component childComponent : components) {
            if (childComponent instanceof GuiComponent) {
                elements.add((GuiComponent) childComponent);
            }
        }
        return elements;
    }

    @Override
    public boolean isSuitableFor(Component component) {
        // Only a Vaadin TabSheet qualifies as a parent; any other component, including null, gives
        // false because instanceof is false for null.
        return component instanceof com.vaadin.ui.TabSheet;
    }

    @Override
    public Component getOwner() {
        return null;
    }

    @Override
    public void setOwner(Component component) {

    }

    @Override
    public void initialize() {
        // Makes the tab fill the whole area the sheet gives it, in both width and height.
        setSizeFull();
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
        this.componentCaption = componentCaption;
        // The field keeps the raw caption, while the Vaadin caption gets the localized form that
        // ModelHelper builds from the raw caption and this component's data object. Going through
        // setCaption also refreshes the tab header in the enclosing sheet.
        setCaption(ModelHelper.captionLocalized(componentCaption, getData()));
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // Both the Vaadin tooltip and the field get the same value, and getDescription reads the
        // field; setMargin and setSpacing below follow the same pattern.
        super.setDescription(description);
        this.description = description;
    }

    public MarginInfo getMargin() {
        return marginInfo;
    }

    public void setMargin(MarginInfo marginInfo) {
        super.setMargin(marginInfo);
        this.marginInfo = marginInfo;
    }

    public boolean isSpacing() {
        return spacing;
    }

    public void setSpacing(boolean spacing) {
        super.setSpacing(spacing);
        this.spacing = spacing;
    }

    public String getIconString() {
        return icon;
    }

    public void setIconString(String icon) {
        this.icon = icon;
    }

    @Override
    public List<ComponentProperty> getRequiredProperties() {
        // Returns an immutable one-entry list, so ID is the only property a tab must have.
        return Collections.singletonList(ComponentProperties.ID);
    }

    @Override
    public String getExpand() {
        return expand;
    }

    @Override
    public void setExpand(String expand) {
        // The value is only stored; nothing here applies it to the Vaadin layout.
        this.expand = expand;
    }
}
