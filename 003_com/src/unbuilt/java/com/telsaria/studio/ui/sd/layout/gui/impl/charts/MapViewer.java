/*
 * Stands in for a map-viewer element in the designer. The constructor adds a centered "Map viewer"
 * ChartContent label. The class stores the id, internal id, inheritance data, caption, icon,
 * vendor and map type as plain properties. Enabled, visible and style name are declared
 * unsupported through marker interfaces, and their methods here keep no state, so their getters
 * return false or null whatever was set. canContain refuses every component.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.charts;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.AlignNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.EnableNotSupport;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.StyleNameNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.gui.VisibilityNotSupported;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(VerticalLayout.class)
@DisplayName("mapViewer")
public class MapViewer extends VerticalLayout implements AlignNotSupported, EnableNotSupport, GuiComponent,
        GuiComponent.HasCaptionAndDescription64, GuiComponent.HasIcon64, SelectiveContainer, StyleNameNotSupported,
        VisibilityNotSupported {
    private String id;
    private UUID internalId;
    private InheritanceState inheritanceState;
    /**
     * Starts empty so the getter never returns null before a setter call. setInheritanceMap then
     * swaps the reference.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private String vendor;
    /**
     * Both vendor and mapType are free strings. No list of allowed values is checked here.
     */
    private String mapType;

    public MapViewer() {
        ChartContent content = new ChartContent("Map viewer");
        addComponent(content);
        // Centers the placeholder label in the layout's only slot.
        setComponentAlignment(content, Alignment.MIDDLE_CENTER);
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getMapType() {
        return mapType;
    }

    public void setMapType(String mapType) {
        this.mapType = mapType;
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
    public boolean isComponentEnabled() {
        // Always false, whatever was passed to setComponentEnabled. That setter stores nothing and
        // leaves the Vaadin enabled state as it is.
        return false;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {

    }

    @Override
    public String getComponentStyleName() {
        // Always null, because setComponentStyleName discards its argument.
        return null;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {

    }

    @Override
    public boolean isComponentVisible() {
        // Always false. The layout itself stays shown, since setComponentVisible never calls
        // setVisible.
        return false;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {

    }

    @Override
    public boolean canContain(Component component) {
        // Refuses every component, so nothing can be nested inside the map viewer.
        return false;
    }

    private String componentCaption;

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
    }

    private String icon;

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        this.icon = icon;
    }
}
