/*
 * Wraps a Vaadin TextField for the layout editor, starting with "Search..." as its input prompt.
 * It carries the same id, UUID, style, enabled, visible and inheritance fields as the other
 * components here, plus its own caption and icon strings for HasCaptionAndDescription64 and
 * HasIcon64. Only the enabled and visible setters touch the Vaadin widget; caption and icon values
 * are stored and returned without being applied to the field.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaptionAndDescription64;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon64;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.TextField;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(TextField.class)
@DisplayName("ftsField")
public class FtsField extends TextField implements GuiComponent, HasCaptionAndDescription64, HasIcon64 {

    private String id;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private InheritanceState inheritanceState;
    /**
     * Allocated empty with the field, so callers get a map without setting one first; the getter
     * shares this instance, and setInheritanceMap replaces the reference as given.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private String componentStyleName;

    /**
     * Icon and caption below are kept in this class's own fields and are not passed to the
     * TextField's icon or caption.
     */
    private String icon;

    private String componentCaption;

    /**
     * The prompt is placeholder text shown while the field is empty; it is not stored as the
     * field's value.
     */
    public FtsField() {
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

    /**
     * Stores the flag before forwarding it, so the editor's view and the Vaadin enabled state
     * match as long as this setter is the one used.
     */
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

    @Override
    public void setComponentVisible(boolean visible) {
        this.componentVisible = visible;
        setVisible(visible);
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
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
}
