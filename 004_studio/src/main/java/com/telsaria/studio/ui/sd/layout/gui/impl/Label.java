/*
 * A Vaadin label that serves as a designer component, keeping its model properties (id,
 * datasource, property, formatter, inheritance data, style name, icon) in fields of its own
 * alongside the widget state. The text it shows is derived from componentValue, datasource and
 * property: setComponentValue, setDatasource and setProperty each end up choosing between the
 * shortened value, a "datasource:property" placeholder, or no text. The enabled, visible and html
 * setters store their flag and push it to the widget in the same call. The formatter, icon and
 * style name are only stored here.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.AttributeDataAware;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.EnableNotSupport;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasFormatter;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FormatterValue;
import com.vaadin.shared.ui.label.ContentMode;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

@VaadinComponent(com.vaadin.ui.Label.class)
@DisplayName("label")
public class Label extends com.vaadin.ui.Label implements AttributeDataAware, EnableNotSupport, GuiComponent, HasFormatter, HasIcon {

    private String id;
    private String datasource;
    private String property;
    private FormatterValue formatter;
    private InheritanceState inheritanceState;
    /**
     * Starts as an empty map rather than null, so it can be read before any setter runs;
     * setInheritanceMap replaces the reference instead of filling this map.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    /**
     * This flag reaches the widget only through setHtmlEnabled; the initializer alone does not
     * change the content mode.
     */
    private boolean htmlEnabled = false;
    private String componentStyleName;
    /**
     * Raw value as given; the widget shows the result of ModelHelper.shortCaption instead, so
     * getComponentValue and the displayed text can differ.
     */
    private String componentValue;
    private String icon;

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
    public void setComponentEnabled(boolean componentEnabled) {
        // Storing the flag and calling setEnabled together keeps isComponentEnabled and the
        // widget's own enabled state in step.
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
    public String getDatasource() {
        return datasource;
    }

    @Override
    public void setDatasource(String datasource) {
        // Re-derives the text after storing, so the placeholder follows the new pair: with a blank
        // value, datasource "orders" and property "total", the label shows "orders:total".
        this.datasource = datasource;
        updateValue();
    }

    @Override
    public String getProperty() {
        return property;
    }

    @Override
    public void setProperty(String property) {
        this.property = property;
        updateValue();
    }

    @Override
    public FormatterValue getFormatter() {
        return formatter;
    }

    @Override
    public void setFormatter(FormatterValue formatter) {
        // Only stored; nothing in this class applies the formatter to the displayed text.
        this.formatter = formatter;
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

    public boolean isHtmlEnabled() {
        return htmlEnabled;
    }

    public void setHtmlEnabled(boolean htmlEnabled) {
        this.htmlEnabled = htmlEnabled;
        // true switches the widget to ContentMode.HTML and false to ContentMode.TEXT, so the
        // stored flag and the widget mode stay matched.
        setContentMode(htmlEnabled ? ContentMode.HTML : ContentMode.TEXT);
    }

    public String getComponentValue() {
        return componentValue;
    }

    public void setComponentValue(String value) {
        this.componentValue = value;
        // A non-blank value is final after this line; a blank one is overwritten by the
        // placeholder or by null in updateValue.
        setValue(ModelHelper.shortCaption(value));

        // resolve datasource:property value if blank
        if (StringUtils.isBlank(value)) {
            updateValue();
        }
    }

    /**
     * Chooses the text in three cases: a blank value with both datasource and property non-blank
     * shows "datasource:property"; a non-blank value shows its shortened form; anything else
     * clears the text. For example, a blank value with datasource "ds" and a blank property falls
     * to the last case and sets null.
     */
    private void updateValue() {
        if (StringUtils.isBlank(componentValue) &&
                StringUtils.isNotBlank(datasource) &&
                StringUtils.isNotBlank(property)) {
            setValue(datasource + ":" + property);
        } else if (StringUtils.isNotBlank(componentValue)) {
            // Reached only when componentValue is non-blank, whatever datasource and property
            // hold.
            setValue(ModelHelper.shortCaption(componentValue));
        } else {
            setValue(null);
        }
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        // Only stored; the icon is not applied to the widget here.
        this.icon = icon;
    }
}
