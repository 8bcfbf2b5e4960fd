/*
 * Represents a label in the layout editor by extending Vaadin's Label. The displayed text is
 * derived from three fields, componentValue, datasource and property, through updateValue. The
 * result is a localized caption, a "datasource:property" binding hint, or the default "New Label".
 * The enabled, visible and HTML settings are forwarded to the Vaadin label, and the description is
 * forwarded as well. Formatter, icon, CSS and data container are only stored. initialize resets
 * the shown text to the default and ignores whatever fields were set before.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.AttributeDataAware;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.EnableNotSupport;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasDescription;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasFormatter;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon;
import com.telsaria.studio.ui.sd.layout.gui.HasValue;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FormatterValue;
import com.intellij.openapi.project.Project;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

@VaadinComponent(com.vaadin.ui.Label.class)
@DisplayName("label")
public class Label extends com.vaadin.ui.Label implements AttributeDataAware, EnableNotSupport, GuiComponent,
    GuiComponent.HasDescription, GuiComponent.HasFormatter, GuiComponent.HasIcon, HasValue, Initializable {
  /**
   * Text shown when neither a value nor a complete datasource/property pair is set.
   */
  private static final String EMPTY_VALUE = "New Label";
  private String id;
  private String datasource;
  private String property;
  private FormatterValue formatter;
  private InheritanceState inheritanceState;
  private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
  private UUID internalId;
  private boolean componentEnabled = true;
  private boolean componentVisible = true;
  /**
   * False matches Vaadin Label's default TEXT content mode, so the field and the real mode agree
   * before setHtmlEnabled is called.
   */
  private boolean htmlEnabled = false;
  private String componentStyleName;
  /**
   * The raw, unlocalized value. What is displayed is the result of ModelHelper.captionLocalized,
   * not this string.
   */
  private String componentValue;
  private String icon;
  private String dataContainer;
  private String css;
  private Alignment alignment = Alignment.TOP_LEFT;
  private String description;
  private float boxExpandRatio;

  @Override
  public void initialize(@Nullable Project project) {
    setValue(EMPTY_VALUE);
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
    // Both the stored flag and Vaadin's enabled state change, so the editor preview reflects the
    // setting.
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
    // Changing the binding recomputes the text, because a blank componentValue makes the binding
    // visible.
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
    // Keeps the Vaadin content mode in step with the flag: true renders the value as HTML, false
    // as plain text.
    setContentMode(htmlEnabled ? ContentMode.HTML : ContentMode.TEXT);
  }

  public String getComponentValue() {
    return componentValue;
  }

  public void setComponentValue(String componentValue) {
    this.componentValue = componentValue;
    // The localized value is set first. When componentValue is blank, updateValue then overwrites
    // it with the binding hint or the default.
    setValue(ModelHelper.captionLocalized(componentValue, getData()));
    if (StringUtils.isBlank(componentValue)) {
      updateValue();
    }
  }

  private void updateValue() {
    // Three cases, checked in order. A blank value with both datasource and property non-blank
    // shows the binding; for example datasource "ordersDs" and property "total" display
    // "ordersDs:total". A non-blank value is shown localized against this component's data.
    // Anything else shows "New Label", including a datasource given without a property.
    if (StringUtils.isBlank(componentValue)
        && StringUtils.isNotBlank(datasource)
        && StringUtils.isNotBlank(property)) {
      setValue(datasource + ":" + property);
    } else if (StringUtils.isNotBlank(componentValue)) {
      setValue(ModelHelper.captionLocalized(componentValue, getData()));
    } else {
      setValue(EMPTY_VALUE);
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
  public String getDescription() {
    return description;
  }

  @Override
  public void setDescription(String description) {
    // super.setDescription passes the text to Vaadin, and the field backs the overridden
    // getDescription.
    super.setDescription(description);
    this.description = description;
  }

  @Override
  public float getBoxExpandRatio() {
    return boxExpandRatio;
  }

  @Override
  public void setBoxExpandRatio(float boxExpandRatio) {
    this.boxExpandRatio = boxExpandRatio;
    // Only an ordered-layout parent receives the ratio; otherwise it is just kept in the field.
    if (getParent() instanceof AbstractOrderedLayout) {
      ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
    }
  }

  @Override
  public String getClassQualifiedName() {
    // Fixed qualified name string, independent of this class's own name.
    return "com.telsaria.cuba.gui.components.Label";
  }
}
