/*
 * Wraps a Vaadin popup date field as a layout-designer component, storing each designer property
 * in its own field. Enabled, visible, required, description, alignment, expand ratio and the date
 * range are also applied to the Vaadin widget or its parent layout. Caption, property and data
 * container each trigger ModelHelper.setCaptionLocalized with the stored caption text, so the
 * caption is recomputed whenever any of the three changes. Other properties, including validators,
 * resolution, datatype and autofill, are only stored and read back.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasTabIndex;
import com.telsaria.studio.ui.sd.layout.gui.GuiField;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorsValue;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.PopupDateField;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(PopupDateField.class)
@DisplayName("dateField")
public class DateField extends PopupDateField implements HasTabIndex, GuiField {

    private String id;
    private boolean editable = true;
    private boolean required;
    private String requiredMessage;
    private String property;
    private String datasource;
    /**
     * Stored as text; nothing in this class applies it to the popup's own resolution.
     */
    private String dateResolution;
    private ValidatorValue validator;
    private InheritanceState inheritanceState;
    /**
     * Starts empty, so getInheritanceMap returns a map before any setter runs.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String componentCaption;
    private String icon;
    private String dataContainer;
    private String css;
    private Alignment alignment = Alignment.TOP_LEFT;
    private String description;
    private int tabIndex;
    private float boxExpandRatio;
    private String datatype;
    /**
     * Held alongside the single validator field; the two are set and read independently of each
     * other.
     */
    private ValidatorsValue validatorsValue;
    private String contextHelpText;
    private boolean contextHelpTextHtmlEnabled;
    /**
     * The last dates passed to setRangeStart and setRangeEnd, kept so the getters return them
     * directly.
     */
    private Date rangeStart;
    private Date rangeEnd;
    private boolean autofill;

    @Override
    public ValidatorsValue getValidatorsValue() {
        return validatorsValue;
    }

    @Override
    public void setValidatorsValue(ValidatorsValue validatorsValue) {
        this.validatorsValue = validatorsValue;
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

    /**
     * Keeps the designer flag and the Vaadin enabled state in step; visibility below works the
     * same way.
     */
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
    public boolean isRequired() {
        return required;
    }

    /**
     * The superclass call comes first; if it throws, the stored flag keeps its previous value.
     */
    @Override
    public void setRequired(boolean required) {
        super.setRequired(required);
        this.required = required;
    }

    @Override
    public String getRequiredMessage() {
        return requiredMessage;
    }

    @Override
    public void setRequiredMessage(String requiredMessage) {
        this.requiredMessage = requiredMessage;
    }

    @Override
    public String getProperty() {
        return property;
    }

    /**
     * The field is assigned before the caption is recomputed, so anything the helper reads from
     * this component already sees the new property. The caption text passed is the stored
     * componentCaption, which is still null if no caption has been set yet.
     */
    @Override
    public void setProperty(String property) {
        this.property = property;
        ModelHelper.setCaptionLocalized(componentCaption, this);
    }

    @Override
    public String getDatasource() {
        return datasource;
    }

    @Override
    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String id) {
        this.id = id;
    }

    public String getDateResolution() {
        return dateResolution;
    }

    public void setDateResolution(String dateResolution) {
        this.dateResolution = dateResolution;
    }

    @Override
    public ValidatorValue getValidator() {
        return validator;
    }

    @Override
    public void setValidator(ValidatorValue validator) {
        this.validator = validator;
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

    /**
     * Stores the raw caption, then lets ModelHelper.setCaptionLocalized set the visible caption on
     * this component from it.
     */
    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
        ModelHelper.setCaptionLocalized(componentCaption, this);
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
    public String getDataContainer() {
        return dataContainer;
    }

    /**
     * Also recomputes the caption with the new container already stored; setting the container
     * after setComponentCaption rebuilds the caption from the same stored text.
     */
    @Override
    public void setDataContainer(String dataContainer) {
        this.dataContainer = dataContainer;
        ModelHelper.setCaptionLocalized(componentCaption, this);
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
     * Stores the alignment and hands it to ComponentHelper to apply to this component.
     */
    @Override
    public void setAlign(Alignment alignment) {
        this.alignment = alignment;
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Updates the Vaadin tooltip and the stored copy that getDescription returns.
     */
    @Override
    public void setDescription(String description) {
        super.setDescription(description);
        this.description = description;
    }

    @Override
    public int getTabIndex() {
        return tabIndex;
    }

    @Override
    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    /**
     * Applied to the parent only when it is an AbstractOrderedLayout; with no parent, or with
     * another container, the ratio is only stored.
     */
    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    @Override
    public String getContextHelpText() {
        return contextHelpText;
    }

    @Override
    public void setContextHelpText(String contextHelpText) {
        this.contextHelpText = contextHelpText;
    }

    @Override
    public boolean isContextHelpTextHtmlEnabled() {
        return contextHelpTextHtmlEnabled;
    }

    @Override
    public void setContextHelpTextHtmlEnabled(boolean contextHelpTextHtmlEnabled) {
        this.contextHelpTextHtmlEnabled = contextHelpTextHtmlEnabled;
    }

    /**
     * Constant name, returned regardless of instance state.
     */
    @Override
    public String getClassQualifiedName() {
        return "com.telsaria.cuba.gui.components.DateField";
    }

    public Date getRangeStart() {
        return rangeStart;
    }

    /**
     * The superclass call runs first, so if it rejects the date, the stored field keeps its
     * earlier value; otherwise the date is then stored for getRangeStart.
     */
    @Override
    public void setRangeStart(Date rangeStart) {
        super.setRangeStart(rangeStart);
        this.rangeStart = rangeStart;
    }

    public Date getRangeEnd() {
        return rangeEnd;
    }

    /**
     * Same order as setRangeStart: the widget's range end is set before the field that getRangeEnd
     * returns.
     */
    @Override
    public void setRangeEnd(Date rangeEnd) {
        super.setRangeEnd(rangeEnd);
        this.rangeEnd = rangeEnd;
    }

    public boolean isAutofill() {
        return autofill;
    }

    /**
     * Only recorded; this setter changes no widget behaviour.
     */
    public void setAutofill(boolean autofill) {
        this.autofill = autofill;
    }
}
