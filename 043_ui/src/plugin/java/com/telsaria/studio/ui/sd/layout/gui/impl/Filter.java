/*
 * Models a filter element on the layout designer canvas as a vertical layout whose only child is a
 * centered HTML label reading "filter:" plus the component id. Most setters only store the values
 * the designer edits, such as the data source, the condition objects, the XML and the inheritance
 * data. The enabled, visible, margin, alignment and expand-ratio setters also push their value
 * into the live Vaadin layout. It refuses any child component, lists the data source as its only
 * required property, and writes a "properties" sub-tag when it creates its XML tag.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.components.InternalLabel;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.DataLoaderAware;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.HasMargin;
import com.telsaria.studio.ui.sd.layout.gui.HasRequiredProperties;
import com.telsaria.studio.ui.sd.layout.gui.HeightNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.WidthNotSupported;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterCustomCondition;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterPropertiesCondition;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterPropertyCondition;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

@DisplayName("filter")
public class Filter extends EditableVerticalLayout implements BlackBox, DataAware, DataLoaderAware, GuiComponent, GuiComponent.Editable,
        GuiComponent.HasCaption64, GuiComponent.HasIcon64, GuiComponent.HasSettings, HasMargin, HasRequiredProperties,
        HeightNotSupported, Initializable, SelectiveContainer, WidthNotSupported {

    /**
     * The only child of this layout; the constructor creates it, and setComponentId later rewrites
     * its HTML text.
     */
    private InternalLabel label;

    private String id;

    private String datasource;

    /**
     * Defaults to true; this class only stores and returns it.
     */
    private boolean useMaxResults = true;

    private boolean manualApplyRequired;

    private String xml;

    private InheritanceState inheritanceState;

    /**
     * Starts as an empty map so callers get a non-null map until setInheritanceMap swaps in
     * another one.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    private UUID internalId;

    private boolean componentEnabled = true;

    private boolean componentVisible = true;

    private String applyTo;

    private boolean required;

    private boolean editable = true;

    private boolean folderActionsEnabled = true;

    private FilterPropertiesCondition properties;

    private FilterPropertyCondition propertyList;

    private FilterCustomCondition customs;

    private String componentStyleName;

    private String icon;

    private String componentCaption;

    private boolean settingsEnabled = true;

    private String dataContainer;

    private String dataLoader;


    private String css;

    private Alignment alignment = Alignment.TOP_LEFT;

    /**
     * MarginInfo(false) turns all four sides off; getMargin returns this field rather than asking
     * the layout, so the two match only while changes go through setMargin.
     */
    private MarginInfo marginInfo = new MarginInfo(false);

    private float boxExpandRatio;

    private boolean collapsable = true;



    /**
     * The project is not used; every call sets the width to 100 percent.
     */
    @Override
    public void initialize(@Nullable Project project) {
        setWidth(100f, Unit.PERCENTAGE);
    }

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    /**
     * The label must exist before setComponentId runs, because that method writes into the label.
     */
    public Filter() {
        setStyleName("filter");

        label = new InternalLabel();
        label.setWidthUndefined();
        label.setHeightUndefined();
        label.setContentMode(ContentMode.HTML);
        label.addStyleName("layout-chart");
        label.addStyleName("layout-chart-filter");
        // The starting text has no id after "filter:" until setComponentId supplies one.
        label.setValue("<span style='display: block; text-align: center;'>filter:</span>");
        addComponent(label);
        // Centers the label inside the filter box.
        setComponentAlignment(label, Alignment.MIDDLE_CENTER);
    }

    @Override
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String id) {
        this.id = id;
        // defaultString turns a null id into an empty string, so a null id shows "filter: " and
        // the id "customerFilter" shows "filter: customerFilter".
        label.setValue("<span style='display: block; text-align: center;'>filter: " + StringUtils.defaultString(id) + "</span>");
    }

    public boolean isCollapsable() {
        return collapsable;
    }

    public void setCollapsable(boolean collapsable) {
        this.collapsable = collapsable;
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
        // Keeps the stored flag and the Vaadin enabled state in step, so later reads of either
        // give the same answer.
        this.setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        // Mirrors the flag into Vaadin visibility in the same way the enabled setter does.
        this.setVisible(componentVisible);
    }

    @Override
    public String getDatasource() {
        return datasource;
    }

    @Override
    public void setDatasource(String datasource) {
        this.datasource = datasource;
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

    public String getApplyTo() {
        return applyTo;
    }

    public void setApplyTo(String applyTo) {
        this.applyTo = applyTo;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public FilterCustomCondition getCustomConditions() {
        return customs;
    }

    public void setCustomConditions(FilterCustomCondition customs) {
        this.customs = customs;
    }

    public FilterPropertyCondition getPropertyConditions() {
        return propertyList;
    }

    public void setPropertyConditions(FilterPropertyCondition propertyList) {
        this.propertyList = propertyList;
    }

    public FilterPropertiesCondition getPropertiesCondition() {
        return properties;
    }

    public void setPropertiesCondition(FilterPropertiesCondition properties) {
        this.properties = properties;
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
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isFolderActionsEnabled() {
        return folderActionsEnabled;
    }

    public void setFolderActionsEnabled(boolean folderActionsEnabled) {
        this.folderActionsEnabled = folderActionsEnabled;
    }

    /**
     * Returns false for every component, so nothing can be placed inside a filter even though it
     * is a layout.
     */
    @Override
    public boolean canContain(Component component) {
        return false;
    }

    /**
     * The data source is the only required property; the singleton list cannot be modified by
     * callers.
     */
    @Override
    public List<ComponentProperty> getRequiredProperties() {
        return Collections.singletonList(GuiComponentProperties.DATASOURCE);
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
    public boolean isSettingsEnabled() {
        return settingsEnabled;
    }

    @Override
    public void setSettingsEnabled(boolean settingsEnabled) {
        this.settingsEnabled = settingsEnabled;
    }

    @Override
    public String getDataContainer() {
        return dataContainer;
    }

    @Override
    public void setDataContainer(String dataContainer) {
        this.dataContainer = dataContainer;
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

    /**
     * Stores the alignment and then applies it to this component through ComponentHelper.
     */
    @Override
    public void setAlign(Alignment alignment) {
        this.alignment = alignment;
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public MarginInfo getMargin() {
        return marginInfo;
    }

    @Override
    public void setMargin(MarginInfo marginInfo) {
        // The layout receives the margin first, and the field is updated afterwards so getMargin
        // reports the same value.
        super.setMargin(marginInfo);
        this.marginInfo = marginInfo;
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    /**
     * The ratio reaches Vaadin only when the parent is an ordered layout, for example 1.0 inside a
     * vertical box calls the parent's setExpandRatio(this, 1.0f); with any other parent or none
     * the value is only stored, and this class does not apply it again later.
     */
    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        if (this.getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) this.getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public String getDataLoader() {
        return dataLoader;
    }

    @Override
    public void setDataLoader(String dataLoader) {
        this.dataLoader = dataLoader;
    }

    /**
     * Builds the default tag first, then adds a "properties" child whose include attribute is the
     * pattern ".*".
     */
    @Override
    public XmlTag createTag(Project project) {
        XmlTag tag = Editable.super.createTag(project);
        CubaXmlUtil.addSubTag(tag, "properties").setAttribute("include", ".*");
        return tag;
    }

    /**
     * Fixed qualified class name returned for every filter instance.
     */
    @Override
    public String getClassQualifiedName() {
        return "com.telsaria.cuba.gui.components.Filter";
    }

}
