package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasFormatter;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasInputPrompt;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasTabIndex;
import com.telsaria.studio.ui.sd.layout.gui.GuiField;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FormatterValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorsValue;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Design-time model of a text field. Enabled, visible, caption, editable, max length and the bound
 * property are also applied to the Vaadin field. Datatype, formatter, trim and the text change
 * mode exist only as fields.
 */
@VaadinComponent(com.vaadin.ui.TextField.class)
@DisplayName("textField")
public class TextField extends com.vaadin.ui.TextField implements HasFormatter, HasInputPrompt, HasTabIndex, GuiField,
    CaseConversionSupported {

    private String id;
    private String requiredMessage;
    private String property;
    private String datasource;
    /**
     * The datatype is stored as a plain string and has no effect on the widget.
     */
    private String datatype;
    private ValidatorValue validator;
    private boolean trim = true;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;

    private FormatterValue formatter;
    private String componentStyleName;
    private String componentCaption;
    private String icon;

    private CaseConversion caseConversion = CaseConversion.NONE;

    /**
     * Stored as a string with "LAZY" as the default, and it is not applied to the widget.
     */
    private String componentTextChangeEventMode = "LAZY";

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
    public void setInternalId(UUID id) {
        this.internalId = id;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean enabled) {
        this.componentEnabled = enabled;
        setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean visible) {
        this.componentVisible = visible;
        setVisible(componentVisible);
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
        // The property name is written as the field value, so the canvas shows which attribute the
        // field is bound to.
        setValue(property);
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
    public int getMaxLength() {
        int value = super.getMaxLength();
        // A negative widget value means unbounded, and the model reports that as 0. For example,
        // -1 reads back as 0, while 50 stays 50.
        return value < 0 ? 0 : value;
    }

    @Override
    public void setMaxLength(int maxLength) {
        // 0 is turned into -1 so the widget has no limit. Other negative values pass through
        // unchanged and also read back as 0.
        super.setMaxLength(maxLength == 0 ? -1 : maxLength);
    }

    @Override
    public boolean isEditable() {
        // There is no separate field: editable is always the inverse of the widget's read-only
        // state.
        return !isReadOnly();
    }

    @Override
    public void setEditable(boolean editable) {
        setReadOnly(!editable);
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    /**
     * @return Whether trimming of the input value is enabled.
     */
    public boolean isTrim() {
        return trim;
    }

    /**
     * Sets the flag indicating whether the input value is to be trimmed.
     * @param trim The flag indicating whether the trimming is enabled.
     */
    public void setTrim(boolean trim) {
        this.trim = trim;
    }

    @Override
    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    @Override
    public void setInheritanceState(InheritanceState state) {
        this.inheritanceState = state;
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    @Override
    public void setInheritanceMap(Map<String, InheritanceState> map) {
        this.inheritanceMap = map;
    }

    @Override
    public FormatterValue getFormatter() {
        return formatter;
    }

    @Override
    public void setFormatter(FormatterValue formatter) {
        this.formatter = formatter;
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
        // The raw caption is kept for the model, while the widget shows the text localized through
        // ModelHelper using getData().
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
    public CaseConversion getCaseConversion() {
        return caseConversion;
    }

    @Override
    public void setCaseConversion(CaseConversion caseConversion) {
        this.caseConversion = caseConversion;
    }

    public String getComponentTextChangeEventMode() {
        return componentTextChangeEventMode;
    }

    public void setComponentTextChangeEventMode(String componentTextChangeEventMode) {
        this.componentTextChangeEventMode = componentTextChangeEventMode;
    }

    private String contextHelpText;
    private boolean contextHelpTextHtmlEnabled;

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

    private String dataContainer;
    private String css;
    private Alignment alignment = Alignment.TOP_LEFT;
    private float boxExpandRatio;
    private ValidatorsValue validatorsValue;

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
    public ValidatorsValue getValidatorsValue() {
        return validatorsValue;
    }

    @Override
    public void setValidatorsValue(ValidatorsValue validatorsValue) {
        this.validatorsValue = validatorsValue;
    }

    @Override
    public String getClassQualifiedName() {
        return "com.telsaria.cuba.gui.components.TextField";
    }
}
