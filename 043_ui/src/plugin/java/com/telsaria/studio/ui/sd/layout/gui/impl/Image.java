/*
 * Represents an image component in the layout editor. It is a vertical layout that shows one
 * centered HTML label reading "image" instead of rendering the configured picture. The class
 * records the image's settings: resource, alternate text, scale mode, data binding names, CSS,
 * caption, alignment and expand ratio. Apart from the constructor, only setAlign and
 * setBoxExpandRatio do more than store a field: they push the value into the surrounding Vaadin
 * layout. ScaleMode turns stored text back into an enum constant and falls back to NONE.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.components.InternalLabel;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaption;
import com.telsaria.studio.ui.sd.layout.model.prop.value.Resource;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.VerticalLayout;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DisplayName("image")
public class Image extends VerticalLayout implements DataAware, GuiComponent, GuiComponent.HasCaption,
    ResourceView {
  private String id;
  private UUID internalId;
  private boolean componentEnabled = true;
  private boolean componentVisible = true;
  private String componentStyleName;
  private InheritanceState inheritanceState;
  /**
   * Starts as an empty map, so the getter returns a non-null map until a caller passes null. The
   * setter replaces the reference and does not copy the map.
   */
  private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
  private String componentCaption;
  /**
   * NONE matches the fallback of ScaleMode.parse, so an unset value and an unknown parsed
   * value look the same.
   */
  private ScaleMode scaleMode = ScaleMode.NONE;
  private Resource resource;
  private String alternateText;
  private String datasource;
  private String property;
  private String dataContainer;
  /**
   * Defaults to 0 and is only applied when setBoxExpandRatio is called.
   */
  private float boxExpandRatio;
  protected InternalLabel label;
  private String css;
  /**
   * Recorded as TOP_LEFT until setAlign runs. Until then nothing is applied to the parent layout.
   */
  private Alignment alignment = Alignment.TOP_LEFT;

  public Image() {
    label = new InternalLabel("image");
    // HTML mode is required because the value below is markup. In TEXT mode the span tags would be
    // shown literally.
    label.setContentMode(ContentMode.HTML);
    label.addStyleName("layout-image-component");
    label.setValue("<span style='display: block; text-align: center;'>image</span>");
    // With an undefined size the label is only as large as its text, so the MIDDLE_CENTER
    // alignment below can place it. A full-width label would fill its slot and the alignment would
    // have no visible effect.
    label.setSizeUndefined();
    addComponent(label);
    // Must come after addComponent, because Vaadin rejects aligning a component that is not yet in
    // the layout.
    setComponentAlignment(label, Alignment.MIDDLE_CENTER);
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
  public String getComponentStyleName() {
    return componentStyleName;
  }

  @Override
  public void setComponentStyleName(String componentStyleName) {
    this.componentStyleName = componentStyleName;
  }

  @Override
  public boolean isComponentVisible() {
    return componentVisible;
  }

  @Override
  public void setComponentVisible(boolean componentVisible) {
    this.componentVisible = componentVisible;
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
  public boolean isComponentEnabled() {
    return componentEnabled;
  }

  @Override
  public void setComponentEnabled(boolean componentEnabled) {
    this.componentEnabled = componentEnabled;
  }

  @Override
  public String getComponentCaption() {
    return componentCaption;
  }

  @Override
  public void setComponentCaption(String componentCaption) {
    this.componentCaption = componentCaption;
  }

  public ScaleMode getScaleMode() {
    return scaleMode;
  }

  public void setScaleMode(ScaleMode scaleMode) {
    this.scaleMode = scaleMode;
  }

  @Override
  public Resource getResource() {
    return resource;
  }

  @Override
  public void setResource(Resource resource) {
    this.resource = resource;
  }

  @Override
  public String getAlternateText() {
    return alternateText;
  }

  @Override
  public void setAlternateText(String alternateText) {
    this.alternateText = alternateText;
  }

  @Override
  public String getDatasource() {
    return datasource;
  }

  @Override
  public void setDatasource(String datasource) {
    this.datasource = datasource;
  }

  public String getProperty() {
    return property;
  }

  public void setProperty(String property) {
    this.property = property;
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
    // The field is set first, so getAlign returns the requested alignment however ComponentHelper
    // applies it.
    ComponentHelper.setComponentAlignment(this, alignment);
  }

  @Override
  public float getBoxExpandRatio() {
    return boxExpandRatio;
  }

  @Override
  public void setBoxExpandRatio(float boxExpandRatio) {
    this.boxExpandRatio = boxExpandRatio;
    // The ratio reaches the parent only when the parent is an ordered layout. With no parent yet,
    // or another kind of container, it is only stored, and nothing here reapplies it later.
    if (getParent() instanceof AbstractOrderedLayout) {
      ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
    }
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
  public String getClassQualifiedName() {
    // Returns a fixed qualified name string, independent of this class's own name.
    return "com.telsaria.cuba.gui.components.Image";
  }

  public enum ScaleMode {
    NONE, FILL, CONTAIN, COVER, SCALE_DOWN;

    /**
     * Matches the exact, case-sensitive constant name; StringUtils.equals is null-safe. For
     * example "FILL" yields FILL, while "fill", null or "STRETCH" all yield NONE.
     */
    public static ScaleMode parse(String s) {
      for (ScaleMode mode : values()) {
        if (StringUtils.equals(s, mode.name())) {
          return mode;
        }
      }
      return ScaleMode.NONE;
    }
  }
}
