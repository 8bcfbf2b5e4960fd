/*
 * Vertical Vaadin layout with the display name mapViewer that shows a centered "Map viewer"
 * ChartContent and keeps ids, inheritance data, vendor and map type. It implements the enable,
 * visibility, style-name and alignment not-supported marker interfaces, and the matching
 * GuiComponent methods keep no state: those setters ignore their argument and the getters return
 * false or null. canContain returns false, so no child components are accepted.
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
        SelectiveContainer, StyleNameNotSupported, VisibilityNotSupported {

    private String id;
    private UUID internalId;
    private InheritanceState inheritanceState;
    /**
     * Initialized to an empty HashMap, so getInheritanceMap returns null only if setInheritanceMap
     * was given null.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    /**
     * Vendor and mapType are plain strings, stored and returned without any checks.
     */
    private String vendor;
    private String mapType;

    /**
     * Unlike AbstractChartComponent, the caption is fixed and the super() call is implicit.
     */
    public MapViewer() {
        ChartContent chartContent = new ChartContent("Map viewer");
        addComponent(chartContent);
        setComponentAlignment(chartContent, Alignment.MIDDLE_CENTER);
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
        return this.internalId;
    }

    @Override
    public void setInternalId(UUID id) {
        this.internalId = id;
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
        // Returns false whatever setComponentEnabled received, since that flag is never stored.
        return false;
    }

    @Override
    public void setComponentEnabled(boolean enabled) {

    }

    @Override
    public String getComponentStyleName() {
        // Returns null in every case, because setComponentStyleName discards its argument.
        return null;
    }

    @Override
    public void setComponentStyleName(String styleName) {

    }

    @Override
    public boolean isComponentVisible() {
        // Returns false regardless of input, as setComponentVisible keeps nothing; Vaadin's own
        // visibility is left untouched.
        return false;
    }

    @Override
    public void setComponentVisible(boolean visible) {

    }

    @Override
    public boolean canContain(Component component) {
        return false;
    }
}
