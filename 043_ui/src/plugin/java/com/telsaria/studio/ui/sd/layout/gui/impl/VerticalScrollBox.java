/*
 * A vertically scrolling box for the designer, built on a scroll-box panel whose content is an
 * internal vertical layout that points back to this box as its owner. The constructor sets
 * vertical scrolling and a style name. setFixedInitialHeight and setFixedInitialWidth give a
 * 100-pixel height and full width. Enabled, visible, alignment and expand ratio also change the
 * Vaadin component; style name and css are only stored. After a component is converted to this
 * type, updateAttributesAfterConvertComponent drops the orientation attribute from its XML tag.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.components.InternalScrollVerticalLayout;
import com.telsaria.studio.ui.sd.layout.components.ScrollVerticalLayout;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialHeight;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialWidth;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.gui.WidthNotSupported;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(VerticalLayout.class)
@DisplayName("scrollBox")
public class VerticalScrollBox extends ScrollBoxPanel implements ScrollVerticalLayout, FixedInitialHeight, FixedInitialWidth, GuiComponent, WidthNotSupported, ScrollBox {

    private String id;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String css;
    private Alignment alignment = Alignment.TOP_LEFT;
    /**
     * Defaults to 0 and is applied to the parent only when setBoxExpandRatio runs.
     */
    private float boxExpandRatio;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    public VerticalScrollBox() {
        // The content is created here, and the next line casts it to InternalPart to set its
        // owner. Any content that did not implement InternalPart would make the constructor fail
        // with a ClassCastException.
        super(new InternalScrollVerticalLayout());
        ((InternalPart) getContent()).setOwner(this);
        // Scrolling is set up first, then the style name; both happen before any caller can change
        // the box.
        setScrollBars("vertical");
        setStyleName("studio-sd-scrollbox");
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
        // Keeps the flag and the component's enabled state the same, so isComponentEnabled matches
        // what is shown.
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
    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        this.inheritanceMap = inheritanceMap;
    }

    @Override
    public void setFixedInitialHeight() {
        // Gives a fixed starting height of 100 pixels, which the width setter below does not
        // change.
        setHeight(100, Unit.PIXELS);
    }

    @Override
    public void setFixedInitialWidth() {
        // Width is a percentage, not pixels: 100 means the box fills its parent's width.
        setWidth(100, Unit.PERCENTAGE);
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
        // Records the value, then asks the helper to apply it to this box.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // Stored every time, but applied only when the parent is an ordered layout.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public void updateAttributesAfterConvertComponent(XmlTag tag) {
        // Passing null as the value removes the orientation attribute from the tag instead of
        // writing an empty one.
        tag.setAttribute("orientation", null);
    }

    @Override
    public String getClassQualifiedName() {
        // Returns a fixed class name whatever the box contains.
        return "com.telsaria.cuba.gui.components.ScrollBoxLayout";
    }
}
