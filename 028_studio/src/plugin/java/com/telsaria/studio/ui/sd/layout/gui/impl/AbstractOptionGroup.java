/*
 * Keeps the designer's settings for an option group field in its own fields, so every getter
 * returns the value last set rather than reading Vaadin state. A few setters also push the value
 * onto the Vaadin widget as they store it: enabled, visible, required, read-only (from editable),
 * caption, alignment, description and expand ratio. The rest, such as data binding, option
 * sources, validators, style name, icon, css, tab index, help text and inheritance, are only
 * stored here and change nothing on the widget.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiField;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsEnum;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorsValue;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.OptionGroup;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * What the designer's check box and radio button groups share: a Vaadin OptionGroup with the state
 * of a screen field (its data, options, validators, caption, layout and inheritance); the subclasses
 * set the selection mode and name the platform component.
 */
public abstract class AbstractOptionGroup extends OptionGroup implements GuiComponent.HasTabIndex, GuiField, HasOptionsDatasource,
        HasOptionsEnum {
    /**
     * Designer component id, kept apart from Vaadin's own id: setComponentId never calls setId.
     */
    private String id;
    private boolean required;
    private String requiredMessage;
    private ValidatorValue validator;
    private ValidatorsValue validatorsValue;
    private String property;
    private String datasource;
    private String dataContainer;
    private String optionsDatasource;
    private String optionsContainer;
    private String optionsEnum;
    private String componentStyleName;
    private String componentCaption;
    private String icon;
    private String css;
    /**
     * The TOP_LEFT default is only stored; it reaches the parent layout only when setAlign is
     * called.
     */
    private Alignment alignment = Alignment.TOP_LEFT;
    private String description;
    private int tabIndex;
    /**
     * Starts true, matching a new Vaadin field that is not read-only, until setEditable changes
     * both.
     */
    private boolean editable = true;
    /**
     * Zero until set; see setBoxExpandRatio for when it reaches the layout.
     */
    private float boxExpandRatio;
    private String contextHelpText;
    private boolean contextHelpTextHtmlEnabled;
    private InheritanceState inheritanceState;
    /**
     * Starts empty; setInheritanceMap replaces this instance, so a caller holding the old map no
     * longer sees the group's map.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    /**
     * Runtime UUID supplied by the caller; this class never generates one.
     */
    private UUID internalId;
    /**
     * Both flags start true and are copied onto Vaadin's enabled and visible state by their
     * setters.
     */
    private boolean componentEnabled = true;
    private boolean componentVisible = true;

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
        // Keeps Vaadin's enabled state in step with the stored flag, which is what
        // isComponentEnabled returns.
        setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        // Same as setComponentEnabled: the stored flag backs isComponentVisible and Vaadin gets
        // the same value.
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
        // Stores the caller's map itself, not a copy, so the caller's later changes show through
        // getInheritanceMap.
        this.inheritanceMap = inheritanceMap;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public void setRequired(boolean required) {
        // Vaadin gets the flag so the widget shows its required indicator; the stored copy is what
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
        // Only stored; Vaadin's own required error message is left unchanged.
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

    @Override
    public String getOptionsEnum() {
        return optionsEnum;
    }

    @Override
    public void setOptionsEnum(String optionsEnum) {
        this.optionsEnum = optionsEnum;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    /**
     * Editable is the inverse of Vaadin read-only: false makes the group read-only.
     */
    @Override
    public void setEditable(boolean editable) {
        setReadOnly(!editable);
        this.editable = editable;
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
        // The raw caption is stored, while Vaadin shows the form ModelHelper.captionLocalized
        // returns for it and the current getData(); data set afterwards has no effect on the shown
        // caption until this setter runs again.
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
        // Stored first, then ComponentHelper applies it to how the group is placed in its parent.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        // Vaadin shows the description as the tooltip; since getDescription is overridden to read
        // the stored copy, both must be set.
        super.setDescription(description);
        this.description = description;
    }

    @Override
    public int getTabIndex() {
        return tabIndex;
    }

    @Override
    public void setTabIndex(int tabIndex) {
        // Only stored; the Vaadin widget's own tab index is not touched here.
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
        // For example, inside a vertical or horizontal layout a ratio of 1 lets the group take
        // spare space; with any other parent, or none yet, only the field changes and nothing here
        // reapplies it once the group is added.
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
        // Only stored; no tooltip or help icon is set on the widget here.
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
}
