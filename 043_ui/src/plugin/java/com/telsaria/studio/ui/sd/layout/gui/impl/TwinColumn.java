/*
 * Wraps Vaadin's two-list multi-select as a designer component that records binding names,
 * validation, caption, styling, alignment and inheritance state. Most setters only keep the value
 * in a field, and the GuiField, HasTabIndex and HasOptionsDatasource getters read it back from
 * there. Required, editable, caption, description, alignment and expand ratio are also pushed into
 * the live widget or its ordered parent layout. Every getter returns the stored field, so it
 * reports what was last set through this class, not anything the widget was changed to by other
 * calls.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiField;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorsValue;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.TwinColSelect;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(TwinColSelect.class)
@DisplayName("twinColumn")
public class TwinColumn extends TwinColSelect implements GuiComponent.HasTabIndex, GuiField, HasOptionsDatasource {
    private String id;
    private boolean required;
    private String requiredMessage;
    private ValidatorValue validator;
    private String property;
    private String datasource;
    private String optionsDatasource;
    private String captionProperty;
    private String componentStyleName;
    private String componentCaption;
    private String icon;
    private String dataContainer;
    private String optionsContainer;
    private String css;
    /**
     * Starts at TOP_LEFT but is only a recorded value; nothing moves the component until setAlign
     * runs.
     */
    private Alignment alignment = Alignment.TOP_LEFT;
    private String description;
    private int tabIndex;
    /**
     * Starts true, which matches a widget that has not been made read-only; setEditable keeps the
     * two in step from then on.
     */
    private boolean editable = true;
    private float boxExpandRatio;
    /**
     * Kept alongside the single validator field; this class never merges or checks the two, it
     * only stores each one.
     */
    private ValidatorsValue validatorsValue;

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

    private String contextHelpText;
    private boolean contextHelpTextHtmlEnabled;
    private boolean reorderable = true;
    private InheritanceState inheritanceState;
    /**
     * Starts as an empty map. The getter hands out this same instance, so callers write into it
     * directly. The setter swaps the reference, and a null passed there is returned as-is
     * afterwards.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    /**
     * Defaults to false and is only stored; nothing in this class changes the widget's buttons
     * from it.
     */
    private boolean addAllBtnEnabled = false;

    public boolean isAddAllBtnEnabled() {
        return addAllBtnEnabled;
    }

    public void setAddAllBtnEnabled(boolean addAllBtnEnabled) {
        this.addAllBtnEnabled = addAllBtnEnabled;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public void setRequired(boolean required) {
        // Sets the widget's own required state first, then records the flag, so isRequired and the
        // widget agree after the call.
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
        // The flag is inverted for the widget: setEditable(false) calls setReadOnly(true), and
        // setEditable(true) calls setReadOnly(false).
        setReadOnly(!editable);
        this.editable = editable;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        // Only records the flag; unlike setEditable, this setter makes no call that changes the
        // widget.
        this.componentEnabled = componentEnabled;
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        // Only records the flag; the widget's own visibility is not touched here.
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
        // Returns the live map, not a copy, so changes made by the caller show up in later calls.
        return inheritanceMap;
    }

    @Override
    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        this.inheritanceMap = inheritanceMap;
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
    public String getOptionsDatasource() {
        return optionsDatasource;
    }

    public String getCaptionProperty() {
        return captionProperty;
    }

    public void setCaptionProperty(String captionProperty) {
        this.captionProperty = captionProperty;
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
        // The raw caption is kept for getComponentCaption, while the widget shows the localized
        // form computed from the component data at this moment. If getData() changes afterwards,
        // the displayed caption is not recomputed until this setter runs again.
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
        // Records the value, then asks the helper to apply it to this component, so getAlign
        // returns what was last passed in here.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        // Sets the widget's tooltip text first, then keeps a copy that getDescription returns.
        super.setDescription(description);
        this.description = description;
    }

    @Override
    public int getTabIndex() {
        return tabIndex;
    }

    @Override
    public void setTabIndex(int tabIndex) {
        // Kept in this object only; no superclass call is made, so the value is available through
        // getTabIndex alone.
        this.tabIndex = tabIndex;
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // The ratio is always stored, but it is applied only when the current parent is an ordered
        // layout. If the component is not yet attached, or sits in another container, nothing is
        // applied, and this class does not reapply the value later.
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

    public boolean isReorderable() {
        return reorderable;
    }

    public void setReorderable(boolean reorderable) {
        this.reorderable = reorderable;
    }

    @Override
    public String getClassQualifiedName() {
        // Returns a fixed class name whatever state the component is in.
        return "com.telsaria.cuba.gui.components.TwinColumn";
    }
}
