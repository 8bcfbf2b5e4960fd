/*
 * Hidden vertical layout for the data load coordinator whose children may only be triggers, such
 * as the component value-change and container item-change triggers. Besides the id, internal id
 * and inheritance fields shared by designer components, it keeps an auto flag and two prefix
 * strings that are stored as given with no checks. The constructor hides it, so it takes no room
 * on the canvas.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.vaadin.ui.Component;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DisplayName("dataLoadCoordinator")
public class DataLoadCoordinator extends EditableVerticalLayout
        implements NoGuiComponent, SelectiveContainer, Facet, XmlTagOwner {

    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private String id;
    /**
     * Starts false; the two prefixes start null until their setters run.
     */
    private boolean auto;
    private String containerPrefix;
    private String componentPrefix;

    public DataLoadCoordinator() {
        // Hidden so the coordinator itself takes no room on the canvas; its triggers are hidden by
        // their own constructor too.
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
    public boolean canContain(Component component) {
        // Any subclass of the abstract trigger is allowed; plain components and actions are
        // refused.
        return component instanceof DataLoadCoordinatorTrigger;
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
        // Replaces the whole map, so the caller's map is kept rather than merged into the existing
        // one.
        this.inheritanceMap = inheritanceMap;
    }

    public boolean isAuto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    public String getContainerPrefix() {
        return containerPrefix;
    }

    public void setContainerPrefix(String containerPrefix) {
        this.containerPrefix = containerPrefix;
    }

    public String getComponentPrefix() {
        return componentPrefix;
    }

    public void setComponentPrefix(String componentPrefix) {
        this.componentPrefix = componentPrefix;
    }
}
