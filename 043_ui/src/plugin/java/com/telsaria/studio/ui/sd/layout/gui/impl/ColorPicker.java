package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.components.InternalColorPicker;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiField;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.ValidatorUnsupported;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorsValue;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Designer-side colour picker field. It wraps an InternalColorPicker in a vertical layout and
 * keeps the field's model properties in its own fields. Apart from popup caption, button caption,
 * default caption and pane visibility, nothing here reaches the inner picker.
 */
@DisplayName("colorPicker")
public class ColorPicker
    extends VerticalLayout
    implements GuiField, ValidatorUnsupported, SelectiveContainer, GuiComponent.HasTabIndex {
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
  private boolean required;
  private String requiredMessage;
  private String icon;
  private int tabIndex;

  private String contextHelpText;
  private boolean contextHelpTextHtmlEnabled;

  /**
   * These dialog captions are only recorded for the model and never passed to the inner picker.
   * Popup caption, in contrast, is delegated.
   */
  private String confirmButtonCaption;
  private String cancelButtonCaption;
  private String swatchesTabCaption;
  private String lookupAllCaption;
  private String lookupRedCaption;
  private String lookupGreenCaption;
  private String lookupBlueCaption;

  /**
   * The inner picker gets expand ratio 1 so it fills the layout. The HSV, history and swatches
   * panes start hidden, while RGB visibility keeps the inner picker's own default.
   */
  public ColorPicker() {
    colorPicker = new InternalColorPicker();
    addComponent(colorPicker);
    this.setExpandRatio(colorPicker, 1);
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
    // Enabled state is pushed only to the inner picker, so the wrapping layout itself always stays
    // enabled.
    colorPicker.setEnabled(componentEnabled);
  }

  @Override
  public boolean isComponentVisible() {
    return componentVisible;
  }

  @Override
  public void setComponentVisible(boolean componentVisible) {
    this.componentVisible = componentVisible;
    // Visibility is applied to the wrapping layout, so the inner picker and this layout's caption
    // hide together.
    setVisible(componentVisible);
  }

  @Override
  public String getComponentStyleName() {
    return componentStyleName;
  }

  @Override
  public void setComponentStyleName(String name) {
    // The style name is only recorded; no style is added to the component.
    componentStyleName = name;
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

  public void setSwatchesVisible(boolean value) {
    colorPicker.setSwatchesVisibility(value);
  }

  public boolean isSwatchesVisible() {
    return colorPicker.getSwatchesVisibility();
  }

  public void setRgbVisible(boolean value) {
    colorPicker.setRGBVisibility(value);
  }

  public boolean isRgbVisible() {
    return colorPicker.getRGBVisibility();
  }

  public void setHsvVisible(boolean value) {
    colorPicker.setHSVVisibility(value);
  }

  public boolean isHsvVisible() {
    return colorPicker.getHSVVisibility();
  }

  @Override
  public String getComponentCaption() {
    return componentCaption;
  }

  @Override
  public void setComponentCaption(String caption) {
    this.componentCaption = caption;
    // The raw caption is kept for the model, while the shown caption is localized using getData()
    // at the time of the call. Changing the data afterwards does not refresh the shown caption.
    setCaption(ModelHelper.captionLocalized(caption, getData()));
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

  /**
   * The field implements ValidatorUnsupported. The getter always returns null and the setter
   * ignores its argument.
   */
  @Override
  public ValidatorValue getValidator() {
    return null;
  }

  @Override
  public void setValidator(ValidatorValue validator) {
  }

  /**
   * Editable has no field of its own. It is the inverse of this layout's read-only flag, so both
   * views always agree.
   */
  @Override
  public boolean isEditable() {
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

  public void setHistoryVisible(boolean value) {
    colorPicker.setHistoryVisibility(value);
  }
  public boolean isHistoryVisible() {
    return colorPicker.getHistoryVisibility();
  }
  /**
   * Button caption is the inner picker's own caption, separate from the component caption shown on
   * this layout.
   */
  public void setButtonCaption(String value) {
    colorPicker.setCaption(value);
  }
  public String getButtonCaption() {
    return colorPicker.getCaption();
  }
  public void setDefaultCaptionEnabled(boolean value) {
    colorPicker.setDefaultCaptionEnabled(value);
  }
  public boolean isDefaultCaptionEnabled() {
    return colorPicker.isDefaultCaptionEnabled();
  }

  /**
   * A field, so it never accepts child components in the designer.
   */
  @Override
  public boolean canContain(Component component) {
    return false;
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
    ComponentHelper.setComponentAlignment(this, alignment);
  }

  @Override
  public float getBoxExpandRatio() {
    return boxExpandRatio;
  }

  @Override
  public void setBoxExpandRatio(float boxExpandRatio) {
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
    this.validatorsValue = validatorsValue;
  }

  @Override
  public String getClassQualifiedName() {
    return "com.telsaria.cuba.gui.components.ColorPicker";
  }
}
