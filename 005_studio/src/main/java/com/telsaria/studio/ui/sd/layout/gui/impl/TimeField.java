/*
 * Stores the designer's timeField settings on a Vaadin text field and sets that field up as a
 * time-entry preview. The constructor sets an empty null representation, the short time prompt and
 * an 80-pixel width. setShowSeconds then switches the prompt between the two patterns. The
 * enabled, visible and caption setters also update the text field, while the remaining setters,
 * timeFormat included, only record values.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiField;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Design-time timeField: a text field whose prompt shows the time pattern, "00:00" or
 * "00:00:00" when seconds are shown.
 */
@VaadinComponent(com.vaadin.ui.TextField.class)
@DisplayName("timeField")
public class TimeField extends com.vaadin.ui.TextField implements GuiField,
        GuiComponent.HasTabIndex {

    private String id;
    private UUID internalId;
    private InheritanceState inheritanceState;
    /**
     * Starts empty, so the getter never returns null unless null is passed to setInheritanceMap.
     * The getter returns this same map.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String componentCaption;
    private String icon;
    private boolean editable = true;
    private String datasource;
    private String property;
    private ValidatorValue validator;
    private String requiredMessage;
    private String contextHelpText;
    private boolean contextHelpTextHtmlEnabled;
    /**
     * False matches the "00:00" prompt the constructor sets; from then on, setShowSeconds keeps
     * the flag and the prompt in step.
     */
    private boolean showSeconds = false;
    /**
     * Null until set. The prompt never reads this value, so a custom format does not change the
     * pattern shown.
     */
    private String timeFormat;

    public TimeField() {
        // Shows a null value as an empty field instead of Vaadin's default text "null".
        setNullRepresentation("");
        setInputPrompt("00:00");
        // Fixed preview width of 80 pixels, set once here.
        setWidth(80, Unit.PIXELS);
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
        // Also applied to the Vaadin field, so the preview greys out; the field keeps the
        // designer's value.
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
        // Uses the current getData() to localize the caption; data attached afterwards does not
        // update the caption until this setter runs again.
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
        // Only recorded; the text field's read-only state stays as it was.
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
        this.contextHelpTextHtmlEnabled = contextHelpTextHtmlEnabled;
    }

    public boolean isShowSeconds() {
        return showSeconds;
    }

    public void setShowSeconds(boolean showSeconds) {
        this.showSeconds = showSeconds;
        // The prompt follows only this flag: setShowSeconds(true) shows "00:00:00" and false shows
        // "00:00", whatever timeFormat holds.
        setInputPrompt(showSeconds ? "00:00:00" : "00:00");
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

}
