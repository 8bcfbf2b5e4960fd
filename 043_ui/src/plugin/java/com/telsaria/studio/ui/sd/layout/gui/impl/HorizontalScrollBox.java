/*
 * Models a horizontally scrolling box in the screen designer. It is a Vaadin scroll panel whose
 * content is an InternalScrollHorizontalLayout, and that layout is told this box is its owner.
 * Designer properties such as id, style name, css and inheritance data are kept in plain fields.
 * Enabled, visible, alignment and expand ratio are also pushed onto the live Vaadin component when
 * they are set. On XML output, both the tag built by the GuiComponent default and the tag updated
 * after a component conversion get orientation="horizontal".
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.components.InternalScrollHorizontalLayout;
import com.telsaria.studio.ui.sd.layout.components.ScrollHorizontalLayout;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialHeight;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialWidth;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.HorizontalLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The annotations declare the scrollBox display name and the HorizontalLayout mapping. The class
 * inherits its Vaadin panel behaviour and takes its designer behaviour from the interfaces it
 * implements.
 */
@DisplayName("scrollBox")
@VaadinComponent(value = HorizontalLayout.class)
public class HorizontalScrollBox extends ScrollBoxPanel implements
    ScrollHorizontalLayout, FixedInitialHeight, FixedInitialWidth, GuiComponent, ScrollBox {
    private String id;
    private InheritanceState inheritanceState;
    /**
     * Starts as an empty map. setInheritanceMap replaces the reference instead of copying, so a
     * caller shares the map it passes in and can also set it to null.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    /**
     * Both flags default to true, like a new Vaadin component. Their setters keep each flag and
     * the component's real state in step.
     */
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String css;
    /**
     * Remembered for getAlign. It reaches the Vaadin side only when setAlign is called.
     */
    private Alignment alignment = Alignment.TOP_LEFT;
    /**
     * Defaults to 0. It is stored even when no ordered-layout parent exists to apply it to.
     */
    private float boxExpandRatio;

    @Override
    public String getComponentStyleName() {
        return this.componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    public HorizontalScrollBox() {
        // The content layout must exist before the superclass is built, so it is created inline as
        // the constructor argument.
        super(new InternalScrollHorizontalLayout());

        ((InternalPart) getContent()).setOwner(this);
        // Sets the panel's scroll bar mode to "horizontal", matching the orientation attribute
        // written by createTag.
        setScrollBars("horizontal");

        // This Vaadin style name gives the designer its look. It is separate from
        // componentStyleName, which is only stored.
        setStyleName("studio-sd-scrollbox");

    }

    @Override
    public String getComponentId() {
        return this.id;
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
        // The field is written first so that isComponentEnabled reports the requested value even
        // if the component overrides setEnabled.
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
    public void setInheritanceMap(Map<String, InheritanceState> map) {
        this.inheritanceMap = map;
    }

    @Override
    public void setFixedInitialHeight() {
        setHeight(100, Unit.PIXELS);
    }

    @Override
    public void setFixedInitialWidth() {
        setWidth(200, Unit.PIXELS);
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
        // The field keeps the chosen value for later reads. Applying it to the component's
        // position is delegated to ComponentHelper.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // The ratio only takes effect inside an ordered layout such as a vertical or horizontal
        // box. Under any other parent, or with no parent, it is only stored.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout)getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public XmlTag createTag(Project project) {
        // Starts from the default tag and adds the orientation, because the same runtime class
        // also serves vertical scroll boxes.
        XmlTag tag =  GuiComponent.super.createTag(project);
        tag.setAttribute("orientation", "horizontal");
        return tag;
    }

    @Override
    public void updateAttributesAfterConvertComponent(XmlTag tag) {
        // Re-applies the orientation after a conversion so that the converted tag still describes
        // a horizontal box.
        tag.setAttribute("orientation", "horizontal");
    }


    @Override
    public String getClassQualifiedName() {
        // The runtime component class this box stands for. It contains no orientation, so
        // orientation travels in the XML attribute.
        return "com.telsaria.cuba.gui.components.ScrollBoxLayout";
    }
}
