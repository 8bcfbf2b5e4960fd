/*
 * Browser frame component for the layout designer: a vertical layout whose only child is a
 * centered HTML label reading "browserFrame". It records the frame settings (resource, alternate
 * text, allow and sandbox lists, referrer policy, inline source and source file) without rendering
 * any of them. The enabled, visible and caption setters also only store their values. Alignment
 * and expand ratio are the settings passed on to the enclosing Vaadin layout.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.components.InternalLabel;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaption;
import com.telsaria.studio.ui.sd.layout.model.prop.value.Resource;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@DisplayName("browserFrame")
public class BrowserFrame extends VerticalLayout implements GuiComponent, HasCaption, ResourceView {

    private String id;

    private UUID internalId;

    private boolean componentEnabled = true;

    private boolean componentVisible = true;

    private String componentStyleName;

    private InheritanceState inheritanceState;

    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    private String componentCaption;

    /**
     * Created by prepareLayout during construction. It is protected, so subclasses can restyle or
     * replace its text.
     */
    protected InternalLabel label;

    private Resource resource;

    private String alternateText;

    /**
     * Starts empty rather than null. The setter stores the caller's list reference itself, and the
     * getter returns that same list, so changes made through either one show up in this component.
     */
    private List<String> allows = new ArrayList<>();

    /**
     * Same sharing rules as allows: the list starts empty and is stored and returned by reference.
     */
    private List<String> sandbox = new ArrayList<>();

    private String referrerpolicy;

    private String css;

    private Alignment alignment = Alignment.TOP_LEFT;

    private float boxExpandRatio;

    private String srcdoc;

    private String srcdocFile;

    public BrowserFrame() {
        prepareLayout();
    }

    /**
     * The label needs HTML mode so the span markup renders instead of showing as text. Its
     * undefined size lets it shrink to its text, so the MIDDLE_CENTER alignment can actually
     * center it. setComponentAlignment has to follow addComponent, because alignment is set for a
     * component that is already in this layout.
     */
    private void prepareLayout() {
        label = new InternalLabel();
        label.setContentMode(ContentMode.HTML);
        label.addStyleName("layout-browser-frame-component");
        label.setValue("<span style='display: block; text-align: center;'>" + "browserFrame" + "</span>");
        label.setSizeUndefined();
        addComponent(label);
        setComponentAlignment(label, Alignment.MIDDLE_CENTER);
    }

    public String getSrcdocFile() {
        return srcdocFile;
    }

    public void setSrcdocFile(String srcdocFile) {
        this.srcdocFile = srcdocFile;
    }

    public String getSrcdoc() {
        return srcdoc;
    }

    public void setSrcdoc(String srcdoc) {
        this.srcdoc = srcdoc;
    }

    public String getReferrerpolicy() {
        return referrerpolicy;
    }

    public void setReferrerpolicy(String referrerpolicy) {
        this.referrerpolicy = referrerpolicy;
    }

    public List<String> getSandbox() {
        return sandbox;
    }

    public void setSandbox(List<String> sandbox) {
        this.sandbox = sandbox;
    }

    public List<String> getAllows() {
        return allows;
    }

    public void setAllows(List<String> allows) {
        this.allows = allows;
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
    public void setInternalId(UUID uuid) {
        this.internalId = uuid;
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

    /**
     * Only records the flag. The component stays visible in the designer whatever value is set.
     */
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

    /**
     * Only records the flag. The layout's Vaadin enabled state is not changed.
     */
    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String caption) {
        this.componentCaption = caption;
    }

    @Override
    public Resource getResource() {
        return resource;
    }

    /**
     * Holds the designer model's Resource type, not a Vaadin resource, and nothing is shown from
     * it.
     */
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

    /**
     * Pushes the ratio only into a current ordered-layout parent. With any other parent, or none,
     * the value is just stored.
     */
    @Override
    public void setBoxExpandRatio(float expandRatio) {
        this.boxExpandRatio = expandRatio;

        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, expandRatio);
        }
    }

  /**
   * Returns a fixed class name string that is independent of this class's own name.
   */
  @Override
  public String getClassQualifiedName() {
    return "com.telsaria.cuba.gui.components.BrowserFrame";
  }
}
