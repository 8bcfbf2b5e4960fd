/*
 * A placeholder for an embedded frame in the layout designer. It is a vertical layout with
 * dragging and dropping turned off, showing a centred label that names the frame. The label text
 * follows the component id and falls back to "frame" when the id is null or empty. Screen, src,
 * caption, icon, data source aliases, style name and inheritance data are stored and returned
 * without touching the widget. The enabled and visible flags are also applied to the Vaadin
 * component.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.components.InternalLabel;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.HasDsAlias;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DsAliasesValue;
import com.vaadin.ui.Alignment;

import fi.jasoft.dragdroplayouts.client.ui.LayoutDragMode;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DisplayName("iframe")
public class IFrame extends EditableVerticalLayout implements GuiComponent, BlackBox, Initializable,
        GuiComponent.HasCaptionAndDescription64, GuiComponent.HasIcon64, HasDsAlias {

    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;

    /**
     * id, screen, src and label are protected so subclasses can reach them directly; writing id
     * that way skips the label update done by setComponentId.
     */
    protected String id;
    protected String screen;
    protected String src;
    /**
     * Created once in the constructor and never replaced; setComponentId relies on it being set.
     */
    protected InternalLabel label;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String icon;
    private String componentCaption;
    private DsAliasesValue dsAliases;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String name) {
        componentStyleName = name;
    }

    public IFrame() {
        // With no drag mode and no drop handler, the placeholder acts neither as a drag source nor
        // as a drop target, so nothing can be dropped inside it.
        setDragMode(LayoutDragMode.NONE);
        setDropHandler(null);
        setMargin(true);

        // The label starts as "frame" so the placeholder shows text before any id is assigned.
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
        // Guava's isNullOrEmpty counts a null id as missing too. For example, null shows "frame"
        // and "main" shows "main", while the field keeps exactly what was passed.
        label.setValue(Strings.isNullOrEmpty(id) ? "frame" : id);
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
        componentCaption = caption;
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
    public DsAliasesValue getDsAliases() {
        return dsAliases;
    }

    @Override
    public void setDsAliases(DsAliasesValue dsAliases) {
        this.dsAliases = dsAliases;
    }
}
