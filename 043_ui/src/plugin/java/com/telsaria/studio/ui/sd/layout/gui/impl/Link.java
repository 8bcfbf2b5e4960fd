/*
 * Represents a hyperlink in the layout editor by extending Vaadin's Link. setUrl wraps a non-null
 * URL in an ExternalResource, setTarget forwards the target name to Vaadin, and
 * setComponentCaption shows a localized caption or the default "New Link". The enabled, visible
 * and description settings are also forwarded. The rel value, icon, CSS and style name are only
 * stored. initialize puts the default caption on a freshly created link.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaption;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasDescription;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon;
import com.telsaria.studio.ui.sd.layout.gui.HeightNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.vaadin.server.ExternalResource;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

@VaadinComponent(com.vaadin.ui.Link.class)
@DisplayName("link")
public class Link extends com.vaadin.ui.Link implements GuiComponent, GuiComponent.HasCaption,
    GuiComponent.HasDescription, GuiComponent.HasIcon, HeightNotSupported, Initializable {
  private static final String EMPTY_VALUE = "New Link";
  /**
   * Public default for the rel attribute, also used to initialize the rel field.
   */
  public static final String REL_DEFAULT_VALUE = "noopener noreferrer";
  private String id;
  private InheritanceState inheritanceState;
  private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
  private UUID internalId;
  private String icon;
  private boolean componentEnabled = true;
  private boolean componentVisible = true;
  private String url;
  private String target;
  private String rel = REL_DEFAULT_VALUE;
  private String componentStyleName;
  private String componentCaption;
  private String css;
  private Alignment alignment = Alignment.TOP_LEFT;
  private String description;
  private float boxExpandRatio;

  @Override
  public String getComponentStyleName() {
    return componentStyleName;
  }

  @Override
  public void setComponentStyleName(String componentStyleName) {
    this.componentStyleName = componentStyleName;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
    // A null url is stored but leaves the previously set resource in place, so the preview keeps
    // pointing at the old address.
    if (url != null) {
      setResource(new ExternalResource(url));
    }
  }

  public String getTarget() {
    return target;
  }

  public void setTarget(String target) {
    this.target = target;
    // Forwarded to Vaadin's target name, which decides the window or frame the link opens in.
    setTargetName(target);
  }

  public String getRel() {
    return rel;
  }

  public void setRel(String rel) {
    // Only stored; the Vaadin link itself gets no rel value from here.
    this.rel = rel;
  }

  @Override
  public boolean isComponentEnabled() {
    return componentEnabled;
  }

  @Override
  public void setComponentEnabled(boolean componentEnabled) {
    this.componentEnabled = componentEnabled;
    // Keeps Vaadin's enabled state in step with the stored flag.
    setEnabled(componentEnabled);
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
    return inheritanceMap;
  }

  @Override
  public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
    this.inheritanceMap = inheritanceMap;
  }

  @Override
  public boolean isComponentVisible() {
    return componentVisible;
  }

  @Override
  public void setComponentVisible(boolean componentVisible) {
    this.componentVisible = componentVisible;
    // Keeps Vaadin's visibility in step with the stored flag.
    setVisible(componentVisible);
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
  public String getComponentCaption() {
    return componentCaption;
  }

  @Override
  public void setComponentCaption(String componentCaption) {
    this.componentCaption = componentCaption;
    // IntelliJ's StringUtil.isEmpty is true only for null or "", and either case shows "New Link".
    // A caption of spaces is not empty and goes through captionLocalized.
    setCaption(StringUtil.isEmpty(componentCaption) ? EMPTY_VALUE : ModelHelper.captionLocalized(componentCaption, getData()));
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
    // The ratio reaches the parent only if that parent is an ordered layout.
    if (getParent() instanceof AbstractOrderedLayout) {
      ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
    }
  }

  @Override
  public void initialize(@Nullable Project project) {
    setCaption(EMPTY_VALUE);
  }

  @Override
  public String getClassQualifiedName() {
    // Fixed qualified name string, unrelated to this class's own name.
    return "com.telsaria.cuba.gui.components.Link";
  }
}
