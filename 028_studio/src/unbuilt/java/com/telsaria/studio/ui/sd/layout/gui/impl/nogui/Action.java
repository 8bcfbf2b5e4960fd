/*
 * Models one action entry as a hidden Label that carries the action's invoke target, shortcut,
 * primary flag, caption, icon, description, and enabled and visible settings as plain fields.
 * Those settings are stored for callers to read back and do not change how the Label itself is
 * shown; Actions collects these entries.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaption;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasDescription;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon;
import com.telsaria.studio.ui.sd.layout.gui.HasEnable;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Visibility;
import com.vaadin.ui.Label;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DisplayName("action")
public class Action extends Label implements HasCaption, HasDescription, HasIcon, HasEnable, Identifiable, NoGuiComponent, Visibility {

    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private String invoke;
    private boolean primary;
    private String shortcut;
    private String captionComponent;
    /**
     * Both flags start true even though the constructor hides the Label, so they describe the
     * configured action, not the Label's own state.
     */
    private boolean componentEnabled = true;
    private String componentIcon;
    private boolean componentVisible = true;
    private String componentId;
    private UUID internalId;
    private String description;

    public Action() {
        super();
        // Hides the underlying Label; the action has no widget of its own to show.
        setVisible(false);
    }

    public String getInvoke() {
        return invoke;
    }

    public void setInvoke(String invoke) {
        this.invoke = invoke;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public String getShortcut() {
        return shortcut;
    }

    public void setShortcut(String shortcut) {
        this.shortcut = shortcut;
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
        // Kept in its own field rather than in the Label's caption, so setting it leaves the Label
        // unchanged.
        return captionComponent;
    }

    @Override
    public void setComponentCaption(String caption) {
        this.captionComponent = caption;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean enabled) {
        this.componentEnabled = enabled;
    }

    @Override
    public String getIconString() {
        return componentIcon;
    }

    @Override
    public void setIconString(String icon) {
        this.componentIcon = icon;
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean visible) {
        // Only the field changes and setVisible is not called, so the Label stays hidden whatever
        // value is set.
        componentVisible = visible;
    }

    @Override
    @Deprecated
    public String getId() {
        // Returns the Label's own id, which is separate from the componentId field that
        // getComponentId returns.
        return super.getId();
    }

    @Override
    public String getComponentId() {
        return componentId;
    }

    @Override
    public void setComponentId(String id) {
        componentId = id;
    }

    @Override
    public UUID getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(UUID id) {
        internalId = id;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        // Writes the value to the Label and also keeps a copy, so getDescription returns exactly
        // what was last passed here rather than reading it back from the Label.
        super.setDescription(description);
        this.description = description;
    }
}
