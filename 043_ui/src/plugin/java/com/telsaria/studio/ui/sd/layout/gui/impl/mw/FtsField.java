/*
 * Vaadin TextField that carries the same main window model as the button base, written out in full
 * because Java allows it only one superclass, TextField. The constructor sets a prompt. The
 * enabled, visible, description, alignment and expand ratio setters also update the widget; the
 * ids, inheritance data, caption, icon, style name and CSS are only stored. It reports the shared
 * namespace and prefix and its own runtime class name.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaptionAndDescription64;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon64;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

@VaadinComponent(com.vaadin.ui.TextField.class)
@DisplayName("ftsField")
public class FtsField extends com.vaadin.ui.TextField implements GuiComponent,
                                                                 HasCaptionAndDescription64,
                                                                 HasIcon64 {

    private String id;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private InheritanceState inheritanceState;
    /**
     * Empty at construction; setInheritanceMap swaps in the caller's map as is, so two fields can
     * end up sharing one map.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;

    private String componentStyleName;
    private String icon;
    private String componentCaption;
    private String css;
    private Alignment alignment = Alignment.TOP_LEFT;

    private String description; // popup
    private float boxExpandRatio;

    public FtsField() {
        // Vaadin shows the input prompt as hint text while the field is empty; it is not the
        // field's value.
        setInputPrompt("Search...");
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
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean enabled) {
        this.componentEnabled = enabled;
        // Calls Vaadin's setEnabled so a disabled field also rejects typing, not just reports
        // false here.
        setEnabled(enabled);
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
        // Hands out the field itself rather than a copy.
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
    public void setComponentVisible(boolean visible) {
        this.componentVisible = visible;
        // Hides or shows the field in the widget tree as well as recording the flag.
        setVisible(visible);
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
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        this.icon = icon;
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
        // ComponentHelper is given the field and the new alignment on every call, attached or not.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public String getDescription() {
        // Returns the stored text, so a null passed to setDescription reads back as null.
        return description;
    }

    @Override
    public void setDescription(String description) {
        // The tooltip is set on the widget before the field, so a failure there leaves the stored
        // value unchanged.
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
        // Example: inside a horizontal layout whose other children keep ratio 0, a ratio of 1 lets
        // this field take all the spare width; without an ordered parent nothing changes on
        // screen.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Nullable
    @Override
    public String getXmlns() {
        return "http://schemas.telsaria.com/cuba/mainwindow.xsd";
    }

    @Nullable
    @Override
    public String getXmlnsPrefix() {
        // Same constant prefix as the other main window components.
        return "main";
    }

    @Override
    public String getClassQualifiedName() {
        return "com.telsaria.cuba.gui.components.mainwindow.FtsField";
    }
}
