package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.vaadin.ui.Alignment;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorsValue;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasTabIndex;
import com.telsaria.studio.ui.sd.layout.gui.GuiField;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.vaadin.ui.AbstractOrderedLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(com.vaadin.ui.RichTextArea.class)
@DisplayName("richTextArea")
public class RichTextArea extends com.vaadin.ui.RichTextArea
        implements HasTabIndex, GuiField {
    /**
     * Held separately from the single validator field; the two are stored and returned
     * independently.
     */
    private ValidatorsValue validatorsValue;
    /**
     * getAlign returns TOP_LEFT until setAlign replaces it.
     */
    private Alignment alignment = Alignment.TOP_LEFT;
    /**
     * Only stored with its HTML flag; neither value affects the widget here.
     */
    private String contextHelpText;
    private boolean contextHelpTextHtmlEnabled;


    private String id;
    private String requiredMessage;
    private String property;
    private String datasource;
    private String datatype;
    private ValidatorValue validator;
    private InheritanceState inheritanceState;
    /**
     * Starts empty rather than null, and the getter returns this same map, so callers share it.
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
    private float boxExpandRatio;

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
        this.componentEnabled = componentEnabled;
        // The flag is kept in its own field and also applied to the Vaadin enabled state.
        this.setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        this.setVisible(componentVisible);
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
        // Derived from Vaadin's read-only flag rather than a field, so a read-only widget reports
        // false here.
        return !isReadOnly();
    }

    @Override
    public void setEditable(boolean editable) {
        // setEditable(false) calls setReadOnly(true); the two setters always stay mutual inverses.
        setReadOnly(!editable);
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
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
        // The raw text stays in componentCaption for the getter, while the visible caption is the
        // localized form resolved by ModelHelper against this component's data.
        this.setCaption(ModelHelper.captionLocalized(componentCaption, this.getData()));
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
        // Stored as a name string; it is not resolved to a container here.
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
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // The ratio is applied only when the parent is an ordered layout; otherwise it is only
        // stored.
        if (getParent() instanceof AbstractOrderedLayout) {
            AbstractOrderedLayout layout = (AbstractOrderedLayout) getParent();
            layout.setExpandRatio(this, boxExpandRatio);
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
    public Alignment getAlign() {
        return alignment;
    }

    @Override
    public void setAlign(Alignment alignment) {
        this.alignment = alignment;
        // The field and the placement in the parent are updated together, so getAlign matches what
        // was last applied.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public String getClassQualifiedName() {
        // A fixed name that does not depend on any instance state.
        return "com.telsaria.cuba.gui.components.RichTextArea";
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
        // Only stored; the help text is not rendered by this class.
        this.contextHelpTextHtmlEnabled = contextHelpTextHtmlEnabled;
    }
}
