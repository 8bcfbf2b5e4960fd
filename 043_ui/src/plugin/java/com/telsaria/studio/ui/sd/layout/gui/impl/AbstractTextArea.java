/*
 * Designer model for a text area that extends the Vaadin TextArea and implements the field,
 * settings, tab-index and case-conversion contracts, so one object is both the model the designer
 * edits and the widget the canvas draws. Getters return the stored fields rather than the widget's
 * state, except isEditable, which reads the widget's read-only flag. Setters that also touch the
 * widget do so at call time only: the caption is localized with whatever getData() returns then,
 * so changing the data afterwards does not re-localize it until setComponentCaption is called
 * again.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasSettings;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasTabIndex;
import com.telsaria.studio.ui.sd.layout.gui.GuiField;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorsValue;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Designer base of the text areas (textArea, resizableTextArea). Each model property is kept in a
 * field of its own; enabled, visible, caption, description, editable, rows and the bound property
 * are also applied to the Vaadin text area so that the canvas shows them.
 */
public abstract class AbstractTextArea extends com.vaadin.ui.TextArea implements HasSettings, HasTabIndex, GuiField,
        CaseConversionSupported {

    /**
     * Holds the designer id. It is separate from the Vaadin component's own id, and getComponentId
     * reads only this field.
     */
    private String id;
    private boolean required;
    private String requiredMessage;
    private String property;
    private String datasource;
    private String dataContainer;
    private ValidatorValue validator;
    private ValidatorsValue validatorsValue;
    /**
     * Trimming defaults to on; it is only stored here and never applied to the widget.
     */
    private boolean trim = true;
    /**
     * Kept apart from resizableDirection; setting one never updates the other.
     */
    private boolean resizable;
    private InheritanceState inheritanceState;
    /**
     * Starts as an empty map rather than null. setInheritanceMap replaces the reference, so a null
     * argument makes getInheritanceMap return null.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    /**
     * Stays null until setInternalId is called.
     */
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private boolean settingsEnabled = true;
    private String componentStyleName;
    private String componentCaption;
    private String icon;
    private String css;
    /**
     * TOP_LEFT is only the stored default; nothing is aligned until setAlign runs.
     */
    private Alignment alignment = Alignment.TOP_LEFT;
    private String description;
    private int tabIndex;
    private float boxExpandRatio;
    private String contextHelpText;
    private boolean contextHelpTextHtmlEnabled;
    private String datatype;
    /**
     * Five is only the field's default. The Vaadin area gets a row count only through
     * setComponentRows, so until then the widget keeps its own default.
     */
    private int componentRows = 5;
    /**
     * Columns are stored for the model only and are never given to the widget.
     */
    private int cols;
    private CaseConversion caseConversion = CaseConversion.NONE;

    /**
     * Stored as a string with "LAZY" as the default, and it is not applied to the widget.
     */
    private String componentTextChangeEventMode = "LAZY";
    /**
     * Protected so that a subclass sets its own starting direction in its constructor.
     */
    protected ResizableDirection resizableDirection = ResizableDirection.NONE;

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
        // Pushes the flag to the widget so the canvas greys the area out.
        setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        // Pushes the flag to the widget so the canvas hides or shows the area.
        setVisible(componentVisible);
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
    public boolean isRequired() {
        return required;
    }

    @Override
    public void setRequired(boolean required) {
        // The widget's required state is set first, then the field; isRequired returns the field,
        // not the widget's state.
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
    public ValidatorsValue getValidatorsValue() {
        return validatorsValue;
    }

    @Override
    public void setValidatorsValue(ValidatorsValue validatorsValue) {
        this.validatorsValue = validatorsValue;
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
    public String getDataContainer() {
        return dataContainer;
    }

    @Override
    public void setDataContainer(String dataContainer) {
        this.dataContainer = dataContainer;
    }

    @Override
    public boolean isEditable() {
        // Editable is always the inverse of the widget's read-only state.
        return !isReadOnly();
    }

    @Override
    public void setEditable(boolean editable) {
        // No field backs this flag, so any other call to setReadOnly changes what isEditable
        // returns.
        setReadOnly(!editable);
    }

    public boolean isTrim() {
        return trim;
    }

    public void setTrim(boolean trim) {
        this.trim = trim;
    }

    public boolean isResizable() {
        return resizable;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public int getComponentRows() {
        return componentRows;
    }

    /**
     * The rows are also given to the Vaadin text area, so the canvas shows the area's height.
     */
    public void setComponentRows(int componentRows) {
        this.componentRows = componentRows;
        setRows(componentRows);
    }

    public int getCols() {
        return cols;
    }

    public void setCols(int cols) {
        this.cols = cols;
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
        // Replaces the map wholesale; entries of the previous map are not carried over.
        this.inheritanceMap = inheritanceMap;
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
        // The field is updated before the helper runs, so getAlign returns the new value whatever
        // the helper applies.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        // The widget gets the description for display, and the copy kept here is what
        // getDescription returns.
        super.setDescription(description);
        this.description = description;
    }

    @Override
    public int getTabIndex() {
        return tabIndex;
    }

    @Override
    public void setTabIndex(int tabIndex) {
        // Stored only; the tab index is not applied to the Vaadin component.
        this.tabIndex = tabIndex;
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    /**
     * The ratio reaches Vaadin only when the current parent is an ordered layout.
     */
    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // The ratio is stored before the parent check, so a value set while the area has no
        // parent, or before it moves to another layout, stays in the field and reaches the new
        // layout only when this setter is called again.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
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
        // Any string is accepted unchecked, including null.
        this.componentTextChangeEventMode = componentTextChangeEventMode;
    }

    public ResizableDirection getResizableDirection() {
        return resizableDirection;
    }

    public void setResizableDirection(ResizableDirection resizableDirection) {
        // Accepts null with no check, so getResizableDirection can then return null even though
        // parse never does.
        this.resizableDirection = resizableDirection;
    }

    /**
     * The four resize directions; NONE is the fallback of both parse methods.
     */
    public enum ResizableDirection {
        HORIZONTAL,
        VERTICAL,
        BOTH,
        NONE;

        /**
         * Matches enum names exactly and case-sensitively. A null or unknown value returns NONE.
         */
        public static ResizableDirection parse(String value) {
            for (ResizableDirection v : values()) {
                // StringUtils.equals is null-safe, so a null value matches no constant and the
                // loop falls through. For example, "VERTICAL" gives VERTICAL, while "vertical"
                // matches nothing and gives NONE.
                if (StringUtils.equals(value, v.name())) {
                    return v;
                }
            }
            // Reached for null, empty and unknown names alike; no exception is thrown.
            return NONE;
        }

        /**
         * The legacy boolean "resizable" attribute: true is BOTH, false is NONE.
         */
        public static ResizableDirection parse(boolean resizable) {
            return resizable ? BOTH : NONE;
        }
    }
}
