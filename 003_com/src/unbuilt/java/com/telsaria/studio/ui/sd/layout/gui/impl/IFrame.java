/*
 * Provides an iframe element that the designer shows only as a placeholder: a vertical layout with
 * margin and a centered label reading the id, or "frame" when no id is set. The constructor
 * switches off dragging and clears the drop handler, so the placeholder cannot be moved out and
 * nothing can be dropped into it. The screen and src values, the caption and the icon are only
 * stored for the model and do not change what is shown. Like the other elements, its enabled and
 * visible setters also apply to the Vaadin layout.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.components.InternalLabel;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaptionAndDescription64;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon64;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.vaadin.ui.Alignment;

import fi.jasoft.dragdroplayouts.client.ui.LayoutDragMode;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DisplayName("iframe")
public class IFrame extends EditableVerticalLayout implements BlackBox, GuiComponent, HasCaptionAndDescription64, HasIcon64, Initializable {

    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    private UUID internalId;
    protected String id;
    /**
     * screen and src are only read and written through their getters and setters; nothing in this
     * class uses them to load content.
     */
    protected String screen;
    protected String src;
    /**
     * Created in the constructor, so setComponentId can always update it.
     */
    protected InternalLabel label;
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

    public IFrame() {
        // LayoutDragMode.NONE stops children from being dragged out of this layout, and the null
        // drop handler means nothing can be dropped into it, so the label stays the only child.
        setDragMode(LayoutDragMode.NONE);
        setDropHandler(null);
        setMargin(true);

        // Starts with the same "frame" text that setComponentId falls back to, so an unnamed frame
        // looks the same before and after its id is set.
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
        // The id becomes the label text, with "frame" when the id is null or empty. Example:
        // setComponentId("report") shows "report"; setComponentId("") shows "frame".
        label.setValue(Strings.isNullOrEmpty(id) ? "frame" : id);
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
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        // Applies the flag to the Vaadin layout as well; isComponentEnabled keeps reading the
        // stored field.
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
        this.screen = screen;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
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

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String caption) {
        // Stored only; unlike setComponentId, this setter changes neither the label nor the Vaadin
        // caption.
        this.componentCaption = caption;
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
