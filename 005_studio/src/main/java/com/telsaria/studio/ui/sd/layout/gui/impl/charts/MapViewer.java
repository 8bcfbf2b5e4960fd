/*
 * Shows a map viewer placeholder in the designer: a vertical layout holding one centered
 * ChartContent label reading "Map viewer", which gets the style "layout-chart-map_viewer". It
 * stores the designer's id, caption, icon, vendor, map type and inheritance data. Its enabled,
 * visible and style-name setters store nothing, matching the not-supported interfaces it
 * implements, and canContain refuses every component.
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
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(VerticalLayout.class)
@DisplayName("mapViewer")
public class MapViewer extends VerticalLayout implements GuiComponent, AlignNotSupported, EnableNotSupport,
        StyleNameNotSupported, VisibilityNotSupported, SelectiveContainer, GuiComponent.HasCaptionAndDescription64, GuiComponent.HasIcon64 {
    private String id;
    private UUID internalId;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    /**
     * Vendor and map type are plain strings that no method in this class reads.
     */
    private String vendor;
    private String mapType;
    private String icon;
    private String componentCaption;

    /**
     * The label is added before it is aligned, since setComponentAlignment needs a component
     * already in the layout.
     */
    public MapViewer() {
        Label content = new ChartContent("Map viewer");
        addComponent(content);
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
    public void setInternalId(UUID id) {
        this.internalId = id;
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
    public void setInheritanceMap(Map<String, InheritanceState> map) {
        this.inheritanceMap = map;
    }

    /**
     * Always reports false and setComponentEnabled discards its argument, so the Vaadin
     * component's own enabled state is never changed from here.
     */
    @Override
    public boolean isComponentEnabled() {
        return false;
    }

    @Override
    public void setComponentEnabled(boolean enabled) {

    }

    /**
     * Always returns null, and setComponentStyleName drops whatever name is passed.
     */
    @Override
    public String getComponentStyleName() {
        return null;
    }

    @Override
    public void setComponentStyleName(String name) {

    }

    /**
     * Always reports false, and setComponentVisible below changes neither a field nor the Vaadin
     * visibility.
     */
    @Override
    public boolean isComponentVisible() {
        return false;
    }

    @Override
    public void setComponentVisible(boolean visible) {

    }

    /**
     * Refusing every component keeps the placeholder label as the only child.
     */
    @Override
    public boolean canContain(Component component) {
        return false;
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
}
