/*
 * Gives a Vaadin Button the GuiComponent bookkeeping used across these editor components:
 * component id, internal UUID, style name, enabled and visible flags, an inheritance state and a
 * per-key inheritance map, plus caption and icon strings. Only the enabled and visible setters
 * reach the underlying Vaadin widget; every other value sits in a field for the editor to read
 * back through its getter.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaption;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasDescription;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon;
import com.vaadin.ui.Button;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BaseMainButton extends Button implements GuiComponent, HasCaption, HasDescription, HasIcon {

    private String id;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private InheritanceState inheritanceState;
    /**
     * Created empty with the object, so the getter returns a usable map until setInheritanceMap
     * swaps in another reference; the same instance is returned, not a copy.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private String componentStyleName;

    /**
     * Held as a plain string for getIconString; nothing in this class applies it to the Button's
     * own icon.
     */
    private String icon;

    /**
     * Separate from the Vaadin caption: setComponentCaption stores the text here without calling
     * setCaption, so the rendered button text does not change through it.
     */
    private String componentCaption;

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
    public void setInheritanceState(InheritanceState state) {
        this.inheritanceState = state;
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
    public boolean isComponentVisible() {
        return componentVisible;
    }

    /**
     * Records the flag and forwards it to Vaadin, so isComponentVisible stays accurate only while
     * visibility is changed through this method.
     */
    @Override
    public void setComponentVisible(boolean visible) {
        this.componentVisible = visible;
        setVisible(visible);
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
    public String getComponentCaption() {
        return this.componentCaption;
    }

    @Override
    public void setComponentCaption(String caption) {
        this.componentCaption = caption;
    }
}
