/*
 * Turns a Vaadin text field into a designer currency field. The currency text is shown as the
 * input prompt, starting as "$" until a currency is set. The label position is held as a style
 * name built as "currency-field-" plus the lower-cased position, and setting a new position swaps
 * the old style for the new one. Enabled and visible are copied to the widget and the caption is
 * localized when set. The other settings, including editable, datatype and the show-label flag,
 * are only stored.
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
public class CurrencyField extends com.vaadin.ui.TextField
        implements AttributeDataAware, GuiComponent, GuiComponent.Editable, GuiComponent.HasCaption,
        GuiComponent.HasContextHelp, GuiComponent.HasDescription, GuiComponent.HasIcon,
        GuiComponent.HasRequirements, GuiComponent.HasTabIndex {

    /**
     * Position values, turned into style suffixes by lower-casing them, for example RIGHT gives
     * "currency-field-right".
     */
    public static final String RIGHT = "RIGHT";
    public static final String LEFT = "LEFT";
    private String id;
    /**
     * Starts true and is only stored, so the text field does not become read-only through it.
     */
    private boolean editable = true;
    private String requiredMessage;
    private String property;
    private String datasource;

    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;

    private String componentStyleName;
    private String componentCaption;
    private String icon;

    /**
     * Null until setCurrency is called, and until then the prompt shows "$".
     */
    private String currency;
    /**
     * Stored only, and no label is added or removed because of it.
     */
    private boolean showCurrencyLabel = true;
    /**
     * Must not be null, because the position setter lower-cases the current value before replacing
     * it.
     */
    private String currencyLabelPosition = RIGHT;
    private String datatype;

    public CurrencyField() {
        // Placeholder prompt that setCurrency replaces with the chosen currency text.
        setInputPrompt("$");

        // With the default position this adds "currency-field-right".
        addStyleName("currency-field-" + currencyLabelPosition.toLowerCase());
    }


    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
        // The currency string itself becomes the prompt, so "EUR" shows "EUR" in the empty field.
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

    public void setCurrencyLabelPosition(String currencyLabelPosition) {
        // The old style is removed before the field changes, because afterwards its name can no
        // longer be built. For example, changing from RIGHT to LEFT removes "currency-field-right"
        // and adds "currency-field-left". Any string is accepted, so "Top" gives
        // "currency-field-top". A null argument throws NullPointerException at the addStyleName
        // call, after the old style has been removed and the field has been set to null.
        removeStyleName("currency-field-" + this.currencyLabelPosition.toLowerCase());

        this.currencyLabelPosition = currencyLabelPosition;

        addStyleName("currency-field-" + this.currencyLabelPosition.toLowerCase());
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        // Stored only, and it does not change how the text is parsed or shown.
        this.datatype = datatype;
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
        // Copies the flag to the text field so the rendered input follows the designer setting.
        setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        // Copies the flag to the text field so it is hidden or shown with the designer setting.
        setVisible(componentVisible);
    }

    @Override
    public String getRequiredMessage() {
        return requiredMessage;
    }

    @Override
    public void setRequiredMessage(String requiredMessage) {
        // Only the message is held here, and no check uses it.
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

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setEditable(boolean editable) {
        this.editable = editable;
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
        // Stores the caller's map reference without copying it.
        this.inheritanceMap = inheritanceMap;
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;

        // The displayed caption is worked out by ModelHelper from the raw caption and getData()
        // when set, and later data changes do not update it.
        setCaption(ModelHelper.captionLocalized(componentCaption, getData()));
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        // Kept only as a string, and no Vaadin icon is set from it.
        this.icon = icon;
    }
}
