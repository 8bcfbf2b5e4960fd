/*
 * A non-interactive designer placeholder for a progress bar. It is a margined vertical layout with
 * dragging and dropping turned off, showing one centered label that reads "progressBar: " followed
 * by the component id. The indeterminate, editable, caption, icon, style name and CSS values are
 * only stored for their getters. Enabled, visible, expand ratio and alignment are also applied to
 * the widget or its parent. For example, setComponentId("pb1") makes the label read "progressBar:
 * pb1".
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.components.InternalLabel;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.Editable;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaptionAndDescription64;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon64;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;

import fi.jasoft.dragdroplayouts.client.ui.LayoutDragMode;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DisplayName("progressBar")
public class ProgressBar extends EditableVerticalLayout
        implements BlackBox, Editable, HasCaptionAndDescription64, HasIcon64 {
    /**
     * getAlign returns TOP_LEFT until setAlign replaces it.
     */
    private Alignment alignment = Alignment.TOP_LEFT;

    /**
     * Created once in the constructor and reused by setComponentId to show the id.
     */
    private InternalLabel label;
    private String id;
    private boolean indeterminate;
    /**
     * Defaults to true and is only stored; nothing here becomes read-only when it is false.
     */
    private boolean editable = true;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String icon;
    private String componentCaption;

    private String css;
    private float boxExpandRatio;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    public ProgressBar() {
        // No drag mode and a null drop handler mean the placeholder neither lets its label be
        // dragged nor takes dropped components.
        setDragMode(LayoutDragMode.NONE);
        setDropHandler(null);
        setMargin(true);
        label = new InternalLabel();
        addComponent(label);
        // The label is centered inside the margined layout.
        setComponentAlignment(label, Alignment.MIDDLE_CENTER);
    }

    @Override
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String id) {
        this.id = id;
        // String concatenation turns a null id into "progressBar: null" on the label.
        this.label.setCaption("progressBar: " + id);
    }

    @Override
    public UUID getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(UUID id) {
        this.internalId = id;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        this.setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        this.setVisible(componentVisible);
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public void setIndeterminate(boolean indeterminate) {
        // Only stored; the placeholder looks the same for either value.
        this.indeterminate = indeterminate;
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
        // Only stored; the Vaadin caption is not updated, so the label text stays the only visible
        // text.
        this.componentCaption = componentCaption;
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
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // The ratio is applied only when the parent is an ordered layout; otherwise it is only
        // stored.
        if (getParent() instanceof AbstractOrderedLayout) {
            AbstractOrderedLayout layout = (AbstractOrderedLayout) getParent();
            layout.setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public Alignment getAlign() {
        return alignment;
    }

    @Override
    public void setAlign(Alignment alignment) {
        this.alignment = alignment;
        // The field and the placement in the parent are updated together, so getAlign matches what
        // was last applied.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public String getClassQualifiedName() {
        // A fixed name that does not depend on any instance state.
        return "com.telsaria.cuba.gui.components.ProgressBar";
    }
}
