/*
 * Designer model of a drop-down lookup field, built on Vaadin's ComboBox, that holds the
 * properties of the runtime component named by getClassQualifiedName. Most setters only record a
 * value in a field for the matching getter to return. A few also push the value into the live
 * widget so the canvas reflects it: enabled, visible, required, description, caption (shown
 * localized), alignment and, under an ordered parent layout, the expand ratio. Calling Vaadin's
 * own setters such as setEnabled directly changes the widget but not the stored fields the getters
 * read.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasInputPrompt;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasTabIndex;
import com.telsaria.studio.ui.sd.layout.gui.GuiField;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsEnum;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorsValue;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(ComboBox.class)
@DisplayName("lookupField")
public class LookupField extends ComboBox implements HasInputPrompt, HasTabIndex, GuiField, HasOptionsDatasource, HasOptionsEnum {
    /**
     * Backs getComponentId and setComponentId; it is kept apart from Vaadin's own getId/setId
     * value.
     */
    private String id;
    /**
     * Starts true; setEditable only records the flag and leaves the combo box's read-only state
     * unchanged.
     */
    private boolean editable = true;
    private boolean required;
    private String requiredMessage;
    private String property;
    private String datasource;
    private String captionProperty;
    private String optionsDatasource;
    private String nullName;
    /**
     * Defaults to "CONTAINS"; setFilterMode stores any text as given, with no check against a set
     * of allowed modes.
     */
    private String filterMode = "CONTAINS";
    private ValidatorValue validator;
    private InheritanceState inheritanceState;
    /**
     * Starts as an empty HashMap; getInheritanceMap hands out this same instance, so callers'
     * edits land here, and setInheritanceMap swaps the reference without copying, null included.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    /**
     * componentEnabled and componentVisible start true, matching Vaadin's defaults for a new
     * component, and their setters copy each change to the widget.
     */
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String componentCaption;
    private String icon;
    private boolean nullOptionVisible = true;
    private String optionsEnum;
    private String dataContainer;
    private String optionsContainer;
    private String css;
    /**
     * TOP_LEFT is what getAlign reports until setAlign is called.
     */
    private Alignment alignment = Alignment.TOP_LEFT;
    private String description;
    private int tabIndex;
    /**
     * Zero until set; the ratio only reaches the layout through setBoxExpandRatio.
     */
    private float boxExpandRatio;
    private ValidatorsValue validatorsValue;
    private String contextHelpText;
    private boolean contextHelpTextHtmlEnabled;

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
        // Copies the flag to the widget so a disabled field is also drawn disabled on the canvas.
        setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        // Copies the flag to the widget so a hidden field is also hidden on the canvas.
        setVisible(componentVisible);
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
    public boolean isRequired() {
        return required;
    }

    @Override
    public void setRequired(boolean required) {
        // The superclass call updates Vaadin's required indicator on the widget; the local copy is
        // what isRequired returns.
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

    public String getCaptionProperty() {
        return captionProperty;
    }

    public void setCaptionProperty(String captionProperty) {
        this.captionProperty = captionProperty;
    }

    @Override
    public String getOptionsDatasource() {
        return optionsDatasource;
    }

    @Override
    public void setOptionsDatasource(String optionsDatasource) {
        this.optionsDatasource = optionsDatasource;
    }

    @Override
    public String getOptionsContainer() {
        return optionsContainer;
    }

    @Override
    public void setOptionsContainer(String optionsContainer) {
        this.optionsContainer = optionsContainer;
    }

    public String getNullName() {
        return nullName;
    }

    public void setNullName(String nullName) {
        this.nullName = nullName;
    }

    public String getFilterMode() {
        return filterMode;
    }

    public void setFilterMode(String filterMode) {
        this.filterMode = filterMode;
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

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
        // The raw text stays in componentCaption for getComponentCaption, while the widget shows
        // what ModelHelper.captionLocalized derives from it and getData(), so the two can differ.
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

    public boolean isNullOptionVisible() {
        return nullOptionVisible;
    }

    public void setNullOptionVisible(boolean nullOptionVisible) {
        this.nullOptionVisible = nullOptionVisible;
    }

    @Override
    public String getOptionsEnum() {
        return optionsEnum;
    }

    @Override
    public void setOptionsEnum(String optionsEnum) {
        this.optionsEnum = optionsEnum;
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
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        // Passes the text to Vaadin so the widget gets it as its description, and keeps a copy
        // that this override of getDescription returns in place of Vaadin's value.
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

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // Applied only when the parent is an AbstractOrderedLayout; with no parent getParent() is
        // null, instanceof fails and the ratio is just stored. For example, with this field at 1
        // and a sibling at 3, the layout gives this field a quarter of its spare space.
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
    public String getClassQualifiedName() {
        // Fixed name of the runtime component class this field corresponds to, not this class's
        // own name.
        return "com.telsaria.cuba.gui.components.LookupField";
    }

}
