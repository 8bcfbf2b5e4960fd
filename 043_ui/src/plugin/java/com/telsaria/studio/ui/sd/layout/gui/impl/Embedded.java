/*
 * Stands in for the embedded node in the screen designer as a CustomComponent whose content is one
 * fixed label. Every designer property lives in its own field for the model to read back, and
 * every getter returns that stored value. The enabled, visible, caption, alignment and
 * expand-ratio setters also act on the component. The type and source setters only store, so the
 * preview looks the same for any type or source.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Design-time embedded component. Type ("IMAGE", "OBJECT", "BROWSER") and source are only kept
 * for the XML; the preview is a placeholder label.
 */
@VaadinComponent(com.vaadin.ui.Embedded.class)
@DisplayName("embedded")
public class Embedded extends CustomComponent implements GuiComponent,
        GuiComponent.HasCaption,
        GuiComponent.HasDescription,
        GuiComponent.HasIcon {

    private String id;
    private UUID internalId;
    private InheritanceState inheritanceState;
    /**
     * Each instance gets its own empty map; setInheritanceMap replaces the reference without
     * copying entries.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String componentCaption;
    private String icon;
    /**
     * These three strings are independent: setting one neither checks nor clears the others, and
     * all start null.
     */
    private String type;
    private String relativeSrc;
    private String src;

    /**
     * The composition root is set only here, so the same label text stays in the preview for the
     * component's whole life.
     */
    public Embedded() {
        setCompositionRoot(new Label("Embedded"));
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
        // The label is the composition root, so disabling the wrapper grays it out too.
        setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        // Hiding the wrapper hides the label with it.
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
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
        // The raw caption is kept for the model, and the shown caption is localized with getData()
        // as context, computed once per call.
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRelativeSrc() {
        return relativeSrc;
    }

    public void setRelativeSrc(String relativeSrc) {
        this.relativeSrc = relativeSrc;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    private String css;
    /**
     * Starts as TOP_LEFT so getAlign never returns null before setAlign runs.
     */
    private Alignment alignment = Alignment.TOP_LEFT;
    private float boxExpandRatio;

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
     * The ratio only reaches a parent that exists at call time; reparenting later does not reapply
     * it here.
     */
    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // Applied only when the parent is an ordered layout, as the plug-in's DateField does.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public String getClassQualifiedName() {
        // A fixed qualified name, independent of this class's own package or name.
        return "com.telsaria.cuba.gui.components.Embedded";
    }
}
