/*
 * Acts as a Vaadin option group that also stores the properties of a data-bound choice field:
 * binding targets, validators, help text, option sources and layout settings. Most setters only
 * store a value for the matching getter. Enabled, visible, the localized caption, multi-select,
 * horizontal orientation (as a theme style), alignment and the expand ratio also change the group
 * itself. No items are ever added, so the group shows no options whatever source is named. Option
 * datasource, enum and container can all be set at once, and none clears the others.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiField;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsEnum;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorsValue;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.themes.ValoTheme;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Design-time optionsGroup. "horizontal" orientation is shown with Vaadin's horizontal option
 * group style.
 */
@VaadinComponent(com.vaadin.ui.OptionGroup.class)
@DisplayName("optionsGroup")
public class OptionsGroup extends com.vaadin.ui.OptionGroup implements GuiField,
        GuiComponent.HasTabIndex,
        HasOptionsDatasource,
        HasOptionsEnum {

    private String id;
    private UUID internalId;
    private InheritanceState inheritanceState;
    /**
     * Starts empty so the getter is non-null until null is set. The setter keeps the caller's map
     * object itself rather than a copy.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String componentCaption;
    private String icon;
    /**
     * Only stored. The option group's own read-only state is never changed from here.
     */
    private boolean editable = true;
    private String datasource;
    private String property;
    /**
     * Held apart from validatorsValue below; setting one leaves the other as it was.
     */
    private ValidatorValue validator;
    private String requiredMessage;
    private String contextHelpText;
    private boolean contextHelpTextHtmlEnabled;
    private String optionsDatasource;
    private String optionsEnum;
    private String captionProperty;
    /**
     * Defaults to false, the same as a new Vaadin option group, so no setMultiSelect call is
     * needed at construction.
     */
    private boolean multiselect = false;
    /**
     * Starts as "vertical" with no style added. That needs no call, since a new group has no
     * horizontal style to remove.
     */
    private String orientation = "vertical";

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
        // Written before Vaadin's flag is set. The getter returns the field, so it reflects the
        // last call here and not a direct setEnabled.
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
        // The raw caption stays in the field. The visible caption is ModelHelper.captionLocalized
        // applied to it and this component's data object, so getter and display can differ.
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
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setEditable(boolean editable) {
        // Only stored; whether the group accepts input is not affected.
        this.editable = editable;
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
    public String getProperty() {
        return property;
    }

    @Override
    public void setProperty(String property) {
        this.property = property;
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
    public String getRequiredMessage() {
        return requiredMessage;
    }

    @Override
    public void setRequiredMessage(String requiredMessage) {
        this.requiredMessage = requiredMessage;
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
        // Only a flag for the getter. The help text is not shown on the group whether or not this
        // is set.
        this.contextHelpTextHtmlEnabled = contextHelpTextHtmlEnabled;
    }

    public String getOptionsDatasource() {
        return optionsDatasource;
    }

    public void setOptionsDatasource(String optionsDatasource) {
        // Stored without looking at optionsEnum or optionsContainer, and no items are loaded from
        // it.
        this.optionsDatasource = optionsDatasource;
    }

    public String getOptionsEnum() {
        return optionsEnum;
    }

    public void setOptionsEnum(String optionsEnum) {
        this.optionsEnum = optionsEnum;
    }

    public String getCaptionProperty() {
        return captionProperty;
    }

    public void setCaptionProperty(String captionProperty) {
        // Kept as a name only. There are no items whose captions it could set.
        this.captionProperty = captionProperty;
    }

    public boolean isMultiselect() {
        return multiselect;
    }

    public void setMultiselect(boolean multiselect) {
        this.multiselect = multiselect;
        // The field is written first, then Vaadin's own selection mode is switched to match. With
        // multi-select on, Vaadin draws the options as check boxes instead of radio buttons.
        setMultiSelect(multiselect);
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
        // The match is exact and case-sensitive. "horizontal" adds the Valo horizontal style,
        // while "vertical", "Horizontal", null or any other value removes it, and the group falls
        // back to a vertical layout. The raw string is stored either way.
        if ("horizontal".equals(orientation)) {
            addStyleName(ValoTheme.OPTIONGROUP_HORIZONTAL);
        } else {
            removeStyleName(ValoTheme.OPTIONGROUP_HORIZONTAL);
        }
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
        // Stored before the helper call, so getAlign returns the new value whatever
        // ComponentHelper does with it.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        // Always stored. It is only applied while an ordered layout is the parent, so a ratio set
        // before the group is placed is returned by the getter but not applied by this call.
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
        // Stored only, without touching the single validator field above.
        this.validatorsValue = validatorsValue;
    }

    @Override
    public String getClassQualifiedName() {
        // A constant name, the same for every instance and not derived from this class.
        return "com.telsaria.cuba.gui.components.OptionsGroup";
    }

    private String optionsContainer;

    @Override
    public String getOptionsContainer() {
        return optionsContainer;
    }

    @Override
    public void setOptionsContainer(String optionsContainer) {
        // Declared last but treated like the other option sources: stored only, and
        // optionsDatasource and optionsEnum keep their values.
        this.optionsContainer = optionsContainer;
    }
}
