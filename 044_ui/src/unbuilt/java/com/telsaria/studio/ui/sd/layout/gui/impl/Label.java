/*
 * A Vaadin Label extended for the layout editor, whose shown value comes from editable inputs: a
 * literal text, or else a datasource and property pair shown as datasource:property. The setters
 * for the text, datasource and property each recompute the shown value, with updateValue choosing
 * between these sources. Enabled, visible and HTML mode are copied straight onto the Vaadin label,
 * while formatter, icon, css, container and inheritance settings are only stored.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.AttributeDataAware;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.EnableNotSupport;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FormatterValue;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractOrderedLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

@VaadinComponent(com.vaadin.ui.Label.class)
@DisplayName("label")
public class Label extends com.vaadin.ui.Label
        implements AttributeDataAware,
        EnableNotSupport, GuiComponent, GuiComponent.HasDescription, GuiComponent.HasFormatter, GuiComponent.HasIcon {

    private String id;
    private String datasource;
    private String property;
    private FormatterValue formatter;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;

    /**
     * Both flags start true; their setters also apply the value to the Vaadin label, so the stored
     * flag and the rendered state stay in step.
     */
    private boolean componentEnabled = true;
    private boolean componentVisible = true;

    /**
     * False matches Vaadin's default TEXT content mode; setHtmlEnabled changes this flag and the
     * content mode together.
     */
    private boolean htmlEnabled = false;
    private String componentStyleName;
    private String componentValue;
    private String icon;
    private String dataContainer;
    private String css;
    private float boxExpandRatio;

    @Override
    public String getComponentStyleName() {
        return this.componentStyleName;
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
        this.datasource = datasource;
        // Recomputes the shown text at once, so setting datasource and then property passes
        // through an interim value: with no literal text, the first call alone shows nothing, and
        // only the second shows datasource:property.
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
        // Only stored; the shown value is not recomputed when the formatter changes.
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

        setContentMode(htmlEnabled ? ContentMode.HTML : ContentMode.TEXT);
    }

    public String getComponentValue() {
        return componentValue;
    }

    public void setComponentValue(String componentValue) {
        this.componentValue = componentValue;
        // The literal text is passed through ModelHelper.captionLocalized with this label's data
        // before it is shown. When the text is blank, updateValue runs so that a datasource and
        // property pair, if both are set, is shown instead.
        setValue(ModelHelper.captionLocalized(componentValue, getData()));

        if (StringUtils.isBlank(componentValue)) {
            updateValue();
        }
    }

    private void updateValue() {
        // Literal text wins whenever it is not blank; otherwise both datasource and property must
        // be non-blank. Example: empty text with datasource orders and property total shows
        // orders:total; text Total with the same binding shows the localized Total; blank text
        // with no property clears the value to null.
        if (StringUtils.isBlank(componentValue) && StringUtils.isNotBlank(datasource) && StringUtils.isNotBlank(property)) {
            setValue(datasource + ":" + property);
        } else if (StringUtils.isNotBlank(componentValue)) {
            setValue(ModelHelper.captionLocalized(componentValue, getData()));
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
        this.icon = icon;
    }

    @Override
    public String getDataContainer() {
        return this.dataContainer;
    }

    @Override
    public void setDataContainer(String dataContainer) {
        this.dataContainer = dataContainer;
    }

    @Override
    public String getCss() {
        return this.css;
    }

    @Override
    public void setCss(String css) {
        this.css = css;
    }

    @Override
    public float getBoxExpandRatio() {
        return this.boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // Stores the ratio, then sets it on the parent only when that parent is an ordered layout
        // at the time of the call; before the label is attached, the value is only kept.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }
}
