/*
 * A designer text field named "currencyField" that stands for a currency input and carries the
 * usual binding, requirement, caption and help metadata. The currency code is shown as the field's
 * input prompt. The label position is turned into a CSS style name of the form "currency-field-"
 * plus the lowercased position, and changing the position swaps one style name for the other.
 * Apart from enabled state, visibility and caption, the remaining settings are only stored for the
 * model to read back.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.AttributeDataAware;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(com.vaadin.ui.TextField.class)
@DisplayName("currencyField")
public class CurrencyField extends com.vaadin.ui.TextField implements GuiComponent
                                        , AttributeDataAware
                                        , GuiComponent.Editable
                                        , GuiComponent.HasCaption
                                        , GuiComponent.HasDescription
                                        , GuiComponent.HasIcon
                                        , GuiComponent.HasRequirements
                                        , GuiComponent.HasTabIndex
                                        , GuiComponent.HasContextHelp {

    /**
     * The two positions this class names. They are lowercased to build the style-name suffix, for
     * example RIGHT gives "currency-field-right".
     */
    public static final String RIGHT = "RIGHT";
    public static final String LEFT = "LEFT";

    private String id;
    /**
     * Kept as a flag of its own. Setting it does not touch the Vaadin read-only state of the
     * field.
     */
    private boolean editable = true;
    private String requiredMessage;
    private String property;
    private String datasource;
    private InheritanceState inheritanceState;
    private Map<String,InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled =true;
    private boolean componentVisible =true;
    private String componentStyleName;
    private String componentCaption;
    private String icon;

    private String currency;
    private boolean showCurrencyLabel = true;
    /**
     * The default position is RIGHT, so a new field starts with the style name
     * "currency-field-right".
     */
    private String currencyLabelPosition = RIGHT;
    private String datatype;

    /**
     * The prompt starts as "$" until setCurrency replaces it. The style name is built from the
     * field's current default position.
     */
    public CurrencyField() {
        setInputPrompt("$");
        addStyleName("currency-field-" + currencyLabelPosition.toLowerCase());
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
        // The input prompt follows the currency, so a currency of "EUR" replaces the initial "$"
        // prompt with "EUR".
        setInputPrompt(currency);
    }

    public boolean isShowCurrencyLabel() {
        return showCurrencyLabel;
    }

    public void setShowCurrencyLabel(boolean showCurrencyLabel) {
        this.showCurrencyLabel = showCurrencyLabel;
    }

    public String getCurrencyLabelPosition() {
        return currencyLabelPosition;
    }

    /**
     * The old style name has to be removed before the field is reassigned, because it is computed
     * from the previous value; for example, moving from RIGHT to LEFT removes
     * "currency-field-right" and adds "currency-field-left". The new value must not be null, since
     * it is lowercased here and again on the next change. Any other string is also accepted, and
     * "Center" would add "currency-field-center".
     */
    public void setCurrencyLabelPosition(String currencyLabelPosition) {
        removeStyleName("currency-field-" + this.currencyLabelPosition.toLowerCase());
        this.currencyLabelPosition = currencyLabelPosition;
        addStyleName("currency-field-" + currencyLabelPosition.toLowerCase());
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String name) {
        componentStyleName=name;
    }

    @Override
    public UUID getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(UUID internalId) {
        this.internalId=internalId;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled=componentEnabled;
        // Stores the flag and applies it to the Vaadin field, so the two stay in step.
        this.setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible=componentVisible;
        this.setVisible(componentVisible);
    }

    @Override
    public String getRequiredMessage() {
        return requiredMessage;
    }

    @Override
    public void setRequiredMessage(String requiredMessage) {
        this.requiredMessage=requiredMessage;
    }

    @Override
    public String getProperty() {
        return property;
    }

    @Override
    public void setProperty(String property) {
        this.property=property;
    }

    @Override
    public String getDatasource() {
        return datasource;
    }

    @Override
    public void setDatasource(String datasource) {
        this.datasource=datasource;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setEditable(boolean editable) {
        this.editable=editable;
    }

    @Override
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String id) {
        this.id=id;
    }

    @Override
    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    @Override
    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState=inheritanceState;
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    @Override
    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        this.inheritanceMap=inheritanceMap;
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption=componentCaption;
        // The raw caption is stored, and the displayed caption is the value ModelHelper derives
        // from it and from the field's current data object.
        setCaption(ModelHelper.captionLocalized(componentCaption,getData()));
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        this.icon=icon;
    }

    /**
     * The context help text and its HTML flag are only stored and returned; nothing in this class
     * renders them.
     */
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
}
