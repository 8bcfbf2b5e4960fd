/*
 * Designer model of a masked text field, built on Vaadin's TextField, that keeps the mask, value
 * mode, datatype, binding, validation and layout settings of the runtime component named by
 * getClassQualifiedName. Most setters just store a value for the matching getter. Only required,
 * caption, alignment, editability and expand ratio are also pushed to the widget: editability
 * through Vaadin's read-only flag, the caption after localization by ModelHelper. Nothing in this
 * class passes the mask to the TextField itself.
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

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(com.vaadin.ui.TextField.class)
@DisplayName("maskedField")
public class MaskedField extends com.vaadin.ui.TextField implements HasTabIndex, GuiField {

    public static final String CLEAR = "clear";
    public static final String MASKED = "masked";

    private String id;
    private String mask;
    /**
     * Stored as given by setValueMode with no check of its content.
     */
    private String valueMode;
    private ValidatorValue validator;
    private String property;
    private String datasource;
    private boolean required;
    private String requiredMessage;
    private String componentStyleName;
    private String componentCaption;
    private String icon;
    private String dataContainer;
    private String css;
    /**
     * TOP_LEFT is what getAlign reports until setAlign is called.
     */
    private Alignment alignment = Alignment.TOP_LEFT;
    private int tabIndex;
    /**
     * Starts true, so a new field is writable; setEditable keeps the widget's read-only flag at
     * the inverse of this value.
     */
    private boolean editable = true;
    private float boxExpandRatio;
    /**
     * Plain text returned as given; no conversion of the entered value happens here.
     */
    private String datatype;
    private ValidatorsValue validatorsValue;
    private String contextHelpText;
    private boolean contextHelpTextHtmlEnabled;
    private InheritanceState inheritanceState;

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

    /**
     * Empty HashMap at first; the getter exposes this instance, so edits through it land here, and
     * the setter replaces the reference as given, null included.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    /**
     * componentEnabled and componentVisible start true but are only recorded: their setters do not
     * call setEnabled or setVisible, so the widget keeps its own state.
     */
    private boolean componentEnabled = true;
    private boolean componentVisible = true;

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getValueMode() {
        return valueMode;
    }

    public void setValueMode(String valueMode) {
        this.valueMode = valueMode;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public void setRequired(boolean required) {
        // super.setRequired drives the widget's required indicator; the field copy is what
        // isRequired returns.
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
    public ValidatorValue getValidator() {
        return validator;
    }

    @Override
    public void setValidator(ValidatorValue validator) {
        this.validator = validator;
    }

    @Override
    public String getProperty() {
        return property;
    }

    @Override
    public void setProperty(String property) {
        this.property = property;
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
        // Read-only is the inverse of editable: false makes the widget read-only, true makes it
        // writable again, before the flag is stored.
        setReadOnly(!editable);
        this.editable = editable;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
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
        // The raw text stays in componentCaption for the getter, while the widget shows what
        // ModelHelper.captionLocalized derives from it and getData(), so the two can differ.
        setCaption(ModelHelper.captionLocalized(componentCaption, getData()));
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

    @Override
    public void setAlign(Alignment alignment) {
        this.alignment = alignment;
        // Stored first so getAlign is already current when the value is passed to
        // ComponentHelper.setComponentAlignment.
        ComponentHelper.setComponentAlignment(this, alignment);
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

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // With no parent, or a parent that is not an AbstractOrderedLayout, the value is only
        // stored. For example, a ratio of 2 beside a sibling with ratio 1 in a horizontal layout
        // gets two thirds of the spare width.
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

    @Override
    public String getClassQualifiedName() {
        // Fixed name of the runtime component class this field corresponds to, not this class's
        // own name.
        return "com.telsaria.cuba.gui.components.MaskedField";
    }


}
