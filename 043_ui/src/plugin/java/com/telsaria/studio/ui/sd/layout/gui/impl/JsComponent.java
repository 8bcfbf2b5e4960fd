/*
 * Represents a JavaScript component in the layout editor. It is an editable vertical layout with a
 * margin and a centered InternalLabel, and it holds the component's settings: caption,
 * description, icon, context help, required indicator, JS dependencies, CSS, alignment and expand
 * ratio. Most setters only store their value. setDescription also hands the text to Vaadin,
 * setAlign goes through ComponentHelper, and setBoxExpandRatio updates an ordered parent layout.
 * The enabled and visible flags are kept apart from the layout's own Vaadin state.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.components.InternalLabel;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaptionAndDescription64;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasContextHelp;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon64;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.telsaria.studio.ui.sd.layout.model.prop.value.JsDependencies;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DisplayName("jsComponent")
public class JsComponent extends EditableVerticalLayout implements BlackBox, GuiComponent,
    GuiComponent.HasCaptionAndDescription64, GuiComponent.HasContextHelp, GuiComponent.HasIcon64 {
  private String id;
  private boolean componentEnabled = true;
  private boolean componentVisible = true;
  private InheritanceState inheritanceState;
  /**
   * Starts empty and non-null; setInheritanceMap swaps in the caller's map by reference.
   */
  private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
  private UUID internalId;
  private String componentStyleName;
  private String icon;
  private String componentCaption;
  private String css;
  private Alignment alignment = Alignment.TOP_LEFT;
  private String description;
  private String contextHelpText;
  /**
   * Both flags default to false and are only stored.
   */
  private boolean contextHelpTextHtmlEnabled;
  private boolean requiredIndicatorVisible;
  /**
   * Null until setJsDependencies is called; no default set is created here.
   */
  private JsDependencies jsDependencies;
  private float boxExpandRatio;
  protected InternalLabel label;

  public JsComponent() {
    // The margin is set before the label is added, so the placeholder text sits inset from the
    // layout's edges.
    setMargin(true);
    label = new InternalLabel("jsComponent");
    addComponent(label);
    // Aligning only works once the label has been added to this layout, hence this order.
    setComponentAlignment(label, Alignment.MIDDLE_CENTER);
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
    // Stored before delegating, so getAlign reports the requested value.
    ComponentHelper.setComponentAlignment(this, alignment);
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public void setDescription(String description) {
    // super.setDescription hands the text to the Vaadin component. The field backs the overridden
    // getDescription, so both must be updated.
    super.setDescription(description);
    this.description = description;
  }

  @Override
  public String getComponentCaption() {
    return componentCaption;
  }

  @Override
  public void setComponentCaption(String componentCaption) {
    this.componentCaption = componentCaption;
  }

  @Override
  public boolean isComponentEnabled() {
    return componentEnabled;
  }

  @Override
  public void setComponentEnabled(boolean componentEnabled) {
    // Only stored; the layout's Vaadin enabled state is left unchanged here.
    this.componentEnabled = componentEnabled;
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
  public boolean isComponentVisible() {
    return componentVisible;
  }

  @Override
  public void setComponentVisible(boolean componentVisible) {
    // Only stored; the layout's Vaadin visibility is left unchanged here.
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
  public String getIconString() {
    return icon;
  }

  @Override
  public void setIconString(String icon) {
    this.icon = icon;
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

  public boolean isRequiredIndicatorVisible() {
    return requiredIndicatorVisible;
  }

  /**
   * Kept in a field only; nothing here passes it to the displayed layout.
   */
  public void setRequiredIndicatorVisible(boolean requiredIndicatorVisible) {
    this.requiredIndicatorVisible = requiredIndicatorVisible;
  }

  public JsDependencies getJsDependencies() {
    return jsDependencies;
  }

  public void setJsDependencies(JsDependencies jsDependencies) {
    this.jsDependencies = jsDependencies;
  }

  @Override
  public float getBoxExpandRatio() {
    return boxExpandRatio;
  }

  @Override
  public void setBoxExpandRatio(float boxExpandRatio) {
    this.boxExpandRatio = boxExpandRatio;
    // Applied only when the parent is an ordered layout; otherwise the ratio is just stored.
    if (getParent() instanceof AbstractOrderedLayout) {
      ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
    }
  }

  @Override
  public String getClassQualifiedName() {
    // A fixed qualified name string, unrelated to this class's own name.
    return "com.telsaria.cuba.web.gui.components.JavaScriptComponent";
  }
}
