/*
 * Models a progress bar on the designer canvas as a fixed vertical layout showing only a centered
 * label that reads the component id. Drag and drop are switched off so nothing can be moved in or
 * out of the box. Enabled and visible are pushed into Vaadin; editable, indeterminate, caption,
 * icon and style name are only stored for the layout model.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.components.InternalLabel;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.vaadin.ui.Alignment;

import fi.jasoft.dragdroplayouts.client.ui.LayoutDragMode;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DisplayName("progressBar")
public class ProgressBar extends EditableVerticalLayout implements GuiComponent.Editable, BlackBox, GuiComponent
        .HasCaptionAndDescription64, GuiComponent.HasIcon64 {

    /**
     * Created in the constructor and rewritten by setComponentId, so it must exist before any id
     * is set.
     */
    private InternalLabel label;
    private String id;
    private boolean indeterminate;
    private boolean editable = true;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String icon;
    private String componentCaption;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    public ProgressBar() {
        // No drag mode and no drop handler keep the box closed to drag and drop, so the label
        // stays its only child.
        setDragMode(LayoutDragMode.NONE);
        setDropHandler(null);
        // Margin keeps the label away from the box edges.
        setMargin(true);
        label = new InternalLabel();
        addComponent(label);
        // Alignment can only be set after the label has been added to this layout.
        setComponentAlignment(label, Alignment.MIDDLE_CENTER);
    }

    @Override
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String id) {
        this.id = id;
        // The label text is built from the new id, for example "pb1" gives "progressBar: pb1"; a
        // null id shows as "progressBar: null".
        label.setCaption("progressBar: " + id);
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
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setEditable(boolean editable) {
        // Stored only; unlike RichTextArea it does not change any read-only state.
        this.editable = editable;
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public void setIndeterminate(boolean indeterminate) {
        // Stored for the model; the label does not change with it.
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
        // Only the raw text is stored; unlike PopupView no localized caption is set on the layout.
        this.componentCaption = componentCaption;
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String iconString) {
        this.icon = iconString;
    }
}
