/*
 * Wraps a Vaadin text field as a layout-designer component for currency input, keeping each
 * designer property in its own field so the getters return what was last set. Some setters also
 * push the value onto the live Vaadin widget: the currency becomes the input prompt and the label
 * position becomes a style name. Enabled, visible, required, description, caption, alignment and
 * expand ratio are applied to the component or its parent layout. The remaining properties are
 * only stored, to be read back through the implemented interfaces.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.AttributeDataAware;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.Editable;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaption;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasContextHelp;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasDescription;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasRequirements;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasTabIndex;
import com.telsaria.studio.ui.sd.layout.gui.HasValue;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(com.vaadin.ui.TextField.class)
@DisplayName("currencyField")
public class CurrencyField extends com.vaadin.ui.TextField implements AttributeDataAware, GuiComponent, Editable,
        HasCaption, HasContextHelp, HasDescription, HasIcon, HasRequirements, HasTabIndex, HasValue {
    /**
     * Accepted values for currencyLabelPosition; the lower-cased value forms the style name
     * suffix, so RIGHT gives currency-field-right and LEFT gives currency-field-left.
     */
    public static final String RIGHT = "RIGHT";
    public static final String LEFT = "LEFT";
    private String id;
    /**
     * Defaults to true; setEditable only records the flag and does not change the underlying text
     * field.
     */
    private boolean editable = true;
    private boolean required;
    private String requiredMessage;
    private String property;
    private String datasource;
    private InheritanceState inheritanceState;
    /**
     * Starts as an empty HashMap, so getInheritanceMap returns a usable map until
     * setInheritanceMap replaces it.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String componentCaption;
    private String icon;
    /**
     * Null until setCurrency is called, even though the constructor already shows a dollar prompt.
     */
    private String currency;
    private boolean showCurrencyLabel = true;
    /**
     * Initial position; field initializers run before the constructor body, so the constructor can
     * build its first style name from this value.
     */
    private String currencyLabelPosition = RIGHT;
    private String datatype;
    private String dataContainer;
    private String css;
    /**
     * Returned by getAlign until setAlign is called; this default is never pushed to the layout by
     * this class.
     */
    private Alignment alignment = Alignment.TOP_LEFT;
    private String description;
    private int tabIndex;
    /**
     * Zero until set; it reaches the parent layout only through setBoxExpandRatio.
     */
    private float boxExpandRatio;
    private String contextHelpText;
    private boolean contextHelpTextHtmlEnabled;

    /**
     * At this point currencyLabelPosition is already RIGHT, so the widget starts with the style
     * currency-field-right and a dollar input prompt.
     */
    public CurrencyField() {
        setInputPrompt("$");
        addStyleName("currency-field-" + currencyLabelPosition.toLowerCase());
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Also replaces the input prompt, so the currency text shows in the empty field; for example,
     * setCurrency("EUR") makes both getCurrency and the prompt EUR.
     */
    public void setCurrency(String currency) {
        this.currency = currency;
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
     * Removes the style built from the old position before adding the new one, so only one
     * currency-field-* style from this setter remains; RIGHT followed by LEFT leaves
     * currency-field-left. Both the old and the new position must be non-null because each is
     * lower-cased.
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

    /**
     * Keeps the designer flag and the Vaadin enabled state in step; setComponentVisible follows
     * the same pattern for visibility.
     */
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
    public boolean isRequired() {
        return required;
    }

    /**
     * Calls the Vaadin setter first so the widget is marked required, then records the flag that
     * isRequired returns.
     */
    @Override
    public void setRequired(boolean required) {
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

    /**
     * The id lives only in this field, separate from Vaadin's own component id.
     */
    @Override
    public void setComponentId(String id) {
        this.id = id;
    }

    /**
     * Returns a constant fully qualified name, independent of any state set on this instance.
     */
    @Override
    public String getClassQualifiedName() {
        return "com.telsaria.cuba.gui.components.CurrencyField";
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

    /**
     * The raw caption is stored as given, while the visible Vaadin caption is whatever
     * ModelHelper.captionLocalized derives from it and from the object returned by getData.
     * Nothing in this class refreshes the caption until this setter runs again.
     */
    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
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

    /**
     * Stores the alignment and asks ComponentHelper to apply it to this component.
     */
    @Override
    public void setAlign(Alignment alignment) {
        this.alignment = alignment;
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Sets the Vaadin tooltip description as well as the stored copy that getDescription returns.
     */
    @Override
    public void setDescription(String description) {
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

    /**
     * The ratio is applied only when the current parent is an AbstractOrderedLayout. With no
     * parent yet, or with another kind of container, it is only stored, and nothing here reapplies
     * it later.
     */
    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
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

}
