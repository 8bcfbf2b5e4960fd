/*
 * Represents a timer on the design canvas as a vertical layout that is hidden from construction
 * on. Its own fields hold only the designer id, the runtime UUID and the inheritance state with
 * its per-key map; each is stored and returned as given.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A timer of the screen, held in the timers section. Its delay, handler and flags are model
 * properties.
 */
@DisplayName(value = "timer", useValueAsCaption = true)
public class Timer extends EditableVerticalLayout implements BlackBox, NoGuiComponent {
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    /**
     * Designer component id; setComponentId does not pass it to Vaadin's setId.
     */
    private String id;

    public Timer() {
        super();
        // Hidden because a timer has no widget to show; an invisible Vaadin component is not
        // rendered, so it takes no room on the canvas.
        setVisible(false);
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
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String id) {
        this.id = id;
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
        // Keeps the caller's map itself, not a copy.
        this.inheritanceMap = inheritanceMap;
    }
}
