/*
 * Wraps one InternalColorPicker in a vertical layout so it can act as a designer field. The
 * constructor hides the HSV, history and swatch panels. The panel-visibility, popup-caption,
 * button-caption and default-caption accessors pass through to the inner picker and keep no state
 * of their own. Enabling goes to the inner picker, while visibility, editability and the localized
 * field caption apply to the wrapper layout. Validators are not supported: getValidator always
 * returns null and setValidator ignores its value. canContain refuses every component. Binding,
 * requirement, tab index, context help and the dialog caption texts are only stored in fields.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.components.InternalColorPicker;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiField;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.ValidatorUnsupported;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DisplayName("colorPicker")
public class ColorPicker extends VerticalLayout implements GuiComponent.HasTabIndex, GuiField,
        SelectiveContainer, ValidatorUnsupported {

    /**
     * Created once in the constructor and never reassigned, so every delegating accessor can rely
     * on it.
     */
    private InternalColorPicker colorPicker;

    private String id;
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    private String componentCaption;
    private String datasource;
    private String property;
    /**
     * The required flag and its message are stored only, and nothing here checks them.
     */
    private boolean required;
    private String requiredMessage;
    private String icon;
    private int tabIndex;
    private String contextHelpText;
    private boolean contextHelpTextHtmlEnabled;

    /**
     * Dialog and lookup caption texts are only stored here and, unlike the popup caption, are not
     * passed to the inner picker.
     */
    private String confirmButtonCaption;
    private String cancelButtonCaption;
    private String swatchesTabCaption;
    private String lookupAllCaption;
    private String lookupRedCaption;
    private String lookupGreenCaption;
    private String lookupBlueCaption;

    public ColorPicker() {
        // The picker must exist before the visibility setters below run, because each one calls
        // into it.
        colorPicker = new InternalColorPicker();

        addComponent(colorPicker);

        // An expand ratio of 1 on the only child gives the picker all of the layout's spare space.
        setExpandRatio(colorPicker, 1);

        // HSV, history and swatches start hidden, and the RGB panel is left at the inner picker's
        // default.
        setHsvVisible(false);
        setHistoryVisible(false);
        setSwatchesVisible(false);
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
        // Only the inner picker is enabled or disabled, and the wrapper layout's own enabled flag
        // is left unchanged.
        colorPicker.setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        // Visibility is set on the wrapper, which hides the inner picker together with the field
        // caption.
        setVisible(componentVisible);
    }

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        // Stored only, and no style name is added to the layout or the picker.
        this.componentStyleName = componentStyleName;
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


    /**
     * Has no field of its own, so the getter always reads the value back from the inner picker.
     */
    public void setPopupCaption(String popupCaption) {
        colorPicker.setPopupCaption(popupCaption);
    }

    public String getPopupCaption() {
        return colorPicker.getPopupCaption();
    }

    public String getConfirmButtonCaption() {
        return confirmButtonCaption;
    }

    public void setConfirmButtonCaption(String confirmButtonCaption) {
        this.confirmButtonCaption = confirmButtonCaption;
    }

    public String getCancelButtonCaption() {
        return cancelButtonCaption;
    }

    public void setCancelButtonCaption(String cancelButtonCaption) {
        this.cancelButtonCaption = cancelButtonCaption;
    }

    public String getSwatchesTabCaption() {
        return swatchesTabCaption;
    }

    public void setSwatchesTabCaption(String swatchesTabCaption) {
        this.swatchesTabCaption = swatchesTabCaption;
    }

    public String getLookupAllCaption() {
        return lookupAllCaption;
    }

    public void setLookupAllCaption(String lookupAllCaption) {
        this.lookupAllCaption = lookupAllCaption;
    }

    public String getLookupRedCaption() {
        return lookupRedCaption;
    }

    public void setLookupRedCaption(String lookupRedCaption) {
        this.lookupRedCaption = lookupRedCaption;
    }

    public String getLookupGreenCaption() {
        return lookupGreenCaption;
    }

    public void setLookupGreenCaption(String lookupGreenCaption) {
        this.lookupGreenCaption = lookupGreenCaption;
    }

    public String getLookupBlueCaption() {
        return lookupBlueCaption;
    }

    public void setLookupBlueCaption(String lookupBlueCaption) {
        this.lookupBlueCaption = lookupBlueCaption;
    }   
    
    /**
     * Each panel-visibility getter reads the picker's current setting, so the constructor's
     * defaults are reported until changed.
     */
    public void setSwatchesVisible(boolean swatchesVisible) {
        colorPicker.setSwatchesVisibility(swatchesVisible);
    }

    public boolean isSwatchesVisible() {
        return colorPicker.getSwatchesVisibility();
    }

    public void setRgbVisible(boolean rgbVisible) {
        colorPicker.setRGBVisibility(rgbVisible);
    }

    public boolean isRgbVisible() {
        return colorPicker.getRGBVisibility();
    }

    public void setHsvVisible(boolean hsvVisible) {
        colorPicker.setHSVVisibility(hsvVisible);
    }

    public boolean isHsvVisible() {
        return colorPicker.getHSVVisibility();
    }
    
    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;

        // Sets the wrapper layout's caption, worked out by ModelHelper from the raw caption and
        // getData() at call time. This caption is separate from the button caption on the inner
        // picker.
        setCaption(ModelHelper.captionLocalized(componentCaption, getData()));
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
    public boolean isRequired() {
        return required;
    }

    @Override
    public void setRequired(boolean required) {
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
        // Always null, because this field takes no validators.
        return null;
    }

    @Override
    public void setValidator(ValidatorValue value) {

    }

    @Override
    public boolean isEditable() {
        // Editability has no field of its own and is the inverse of the layout's read-only flag.
        // For example, setEditable(false) calls setReadOnly(true), and isEditable then returns
        // false.
        return !isReadOnly();
    }

    @Override
    public void setEditable(boolean editable) {
        setReadOnly(!editable);
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        this.icon = icon;
    }

    public void setHistoryVisible(boolean historyVisible) {
        colorPicker.setHistoryVisibility(historyVisible);
    }

    public boolean isHistoryVisible() {
        return colorPicker.getHistoryVisibility();
    }

    public void setButtonCaption(String buttonCaption) {
        // Writes the inner picker's own caption, which is distinct from componentCaption shown on
        // the wrapper.
        colorPicker.setCaption(buttonCaption);
    }

    public String getButtonCaption() {
        return colorPicker.getCaption();
    }    
    
    public void setDefaultCaptionEnabled(boolean defaultCaptionEnabled) {
        colorPicker.setDefaultCaptionEnabled(defaultCaptionEnabled);
    }

    public boolean isDefaultCaptionEnabled() {
        return colorPicker.isDefaultCaptionEnabled();
    }

    @Override
    public boolean canContain(Component component) {
        // Returns false for every component, so nothing can be placed beside the inner picker.
        return false;
    }

    @Override
    public int getTabIndex() {
        return tabIndex;
    }

    @Override
    public void setTabIndex(int tabIndex) {
        // Stored only, and no tab index is applied to the picker.
        this.tabIndex = tabIndex;
    }

    @Override
    public String getContextHelpText() {
        return contextHelpText;
    }

    @Override
    public void setContextHelpText(String contextHelpText) {
        // The help text and its HTML flag are only stored for the designer.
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
