/*
 * An iframe placeholder for the designer: a vertical layout with dragging and dropping turned off
 * that shows a centred label naming the component. The label text follows the component id,
 * falling back to "frame" when the id is null or empty. The screen and src values and the model
 * fields are only stored, apart from the enabled and visible flags, which are also pushed to the
 * widget. initialize sets the width to 100%.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.components.InternalLabel;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.vaadin.ui.Alignment;

import fi.jasoft.dragdroplayouts.client.ui.LayoutDragMode;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DisplayName("iframe")
public class IFrame extends EditableVerticalLayout implements BlackBox, GuiComponent, Initializable {

    private InheritanceState inheritanceState;
    /**
     * Starts empty rather than null; setInheritanceMap replaces the reference.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;

    protected String id;
    protected String screen;
    protected String src;
    /**
     * Created in the constructor, so setComponentId can always update it.
     */
    protected InternalLabel label;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    public IFrame() {
        // No drag mode and no drop handler, so the placeholder neither gives up nor accepts
        // components in the designer.
        setDragMode(LayoutDragMode.NONE);
        setDropHandler(null);

        setMargin(true);

        // Starts with the same "frame" text that setComponentId uses for an empty id.
        label = new InternalLabel("frame");
        addComponent(label);
        setComponentAlignment(label, Alignment.MIDDLE_CENTER);
    }

    @Override
    public void initialize() {
        setWidth("100%");
    }

    @Override
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String id) {
        this.id = id;
        // A null or empty id shows "frame"; "mainFrame" shows "mainFrame"; a blank id such as "  "
        // is not empty for Strings.isNullOrEmpty and is shown as it is.
        label.setValue(Strings.isNullOrEmpty(id) ? "frame" : id);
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
        // The stored flag and the widget's enabled state change together, so the getter reflects
        // the widget.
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

    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        // Only stored; the placeholder label does not change with it.
        this.screen = screen;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        // Only stored; no frame content is loaded from it here.
        this.src = src;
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
}
