/*
 * Represents a generic filter in the layout designer as a full-width custom component showing a
 * fixed "Filter" label. Besides identity, inheritance, style and caption, it holds its datasource,
 * the id it applies to, three behaviour flags, a raw DOM element and three condition objects, all
 * through plain getters and setters. Unlike the upload and embedded components, it has no icon
 * property. It also acts as a Vaadin margin handler, but the margin is only remembered and never
 * applied to the preview. Only enabled, visible and caption are pushed into the Vaadin component.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterCustomCondition;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterPropertiesCondition;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterPropertyCondition;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;

/**
 * Design-time generic filter. It is applied to the table named by applyTo; its conditions are
 * edited as object properties, and the preview is a placeholder label.
 */
@VaadinComponent(com.vaadin.ui.VerticalLayout.class)
@DisplayName("filter")
public class Filter extends CustomComponent implements GuiComponent,
        DataAware,
        GuiComponent.HasCaption,
        BlackBox,
        com.vaadin.ui.Layout.MarginHandler {

    private String id;
    private UUID internalId;
    private InheritanceState inheritanceState;
    /**
     * Non-null empty map at start. The setter replaces the reference, so a null passed in is what
     * the getter later returns.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String componentCaption;
    private String datasource;
    /**
     * Holds a target id as text. Nothing here checks that a component with that id exists or is a
     * table.
     */
    private String applyTo;
    private boolean useMaxResults = true;
    private boolean manualApplyRequired = false;
    /**
     * The three flags change only the stored model. None of them alters the placeholder label.
     */
    private boolean folderActionsEnabled = true;
    /**
     * Held by reference, so edits made to this DOM element elsewhere show through getXml without
     * another setXml call.
     */
    private Element xml;
    private FilterCustomCondition customConditions;
    private FilterPropertiesCondition propertiesCondition;
    /**
     * Three independent condition holders, each null until set. The class keeps no rule linking
     * them.
     */
    private FilterPropertyCondition propertyConditions;

    public Filter() {
        setCompositionRoot(new Label("Filter"));
        // Full width makes the placeholder span its container rather than shrink to the label
        // text.
        setWidth(100, Unit.PERCENTAGE);
    }

    /**
     * Declared after the constructor but still set before the constructor body runs, because Java
     * runs field initializers first. It starts with every side off.
     */
    private MarginInfo marginInfo = new MarginInfo(false);

    @Override
    public void setMargin(boolean enabled) {
        // MarginInfo(boolean) switches all four sides at once. For example, setMargin(true)
        // followed by getMargin reports top, right, bottom and left all on.
        setMargin(new MarginInfo(enabled));
    }

    @Override
    public void setMargin(MarginInfo marginInfo) {
        // Only stored, and null is accepted. The placeholder gets no padding, so margins never
        // change the preview.
        this.marginInfo = marginInfo;
    }

    @Override
    public MarginInfo getMargin() {
        return marginInfo;
    }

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
        // Mirrored onto the Vaadin component, so the placeholder label also greys out.
        setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        // Vaadin does not render an invisible component, so the placeholder vanishes from the
        // preview.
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
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
        // The model keeps the raw caption, and the displayed caption is localized with whatever
        // data is set at this moment. Later data changes are not applied until the caption is set
        // again.
        setCaption(ModelHelper.captionLocalized(componentCaption, getData()));
    }

    @Override
    public String getDatasource() {
        return datasource;
    }

    @Override
    public void setDatasource(String datasource) {
        // Stored as a plain name. No check is made against existing datasources.
        this.datasource = datasource;
    }

    public String getApplyTo() {
        return applyTo;
    }

    public void setApplyTo(String applyTo) {
        this.applyTo = applyTo;
    }

    public boolean isUseMaxResults() {
        return useMaxResults;
    }

    public void setUseMaxResults(boolean useMaxResults) {
        this.useMaxResults = useMaxResults;
    }

    public boolean isManualApplyRequired() {
        return manualApplyRequired;
    }

    public void setManualApplyRequired(boolean manualApplyRequired) {
        this.manualApplyRequired = manualApplyRequired;
    }

    public boolean isFolderActionsEnabled() {
        return folderActionsEnabled;
    }

    public void setFolderActionsEnabled(boolean folderActionsEnabled) {
        this.folderActionsEnabled = folderActionsEnabled;
    }

    public Element getXml() {
        return xml;
    }

    public void setXml(Element xml) {
        this.xml = xml;
    }

    public FilterCustomCondition getCustomConditions() {
        return customConditions;
    }

    public void setCustomConditions(FilterCustomCondition customConditions) {
        this.customConditions = customConditions;
    }

    public FilterPropertiesCondition getPropertiesCondition() {
        return propertiesCondition;
    }

    public void setPropertiesCondition(FilterPropertiesCondition propertiesCondition) {
        this.propertiesCondition = propertiesCondition;
    }

    public FilterPropertyCondition getPropertyConditions() {
        return propertyConditions;
    }

    public void setPropertyConditions(FilterPropertyCondition propertyConditions) {
        this.propertyConditions = propertyConditions;
    }

}
