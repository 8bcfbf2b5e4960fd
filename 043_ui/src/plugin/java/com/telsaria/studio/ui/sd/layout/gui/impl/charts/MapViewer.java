/*
 * Designer placeholder for a map viewer, built as a vertical layout with one centered "Map viewer"
 * label. It does not extend AbstractChartComponent, so it keeps its own copy of the caption, icon,
 * CSS, alignment, expand ratio and inheritance bookkeeping. It adds vendor and map type strings.
 * Its interfaces mark enabled, visible and style name as unsupported: those setters discard their
 * argument and the getters return fixed values. It has no data source, data container, XML or
 * description fields.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.charts;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.gui.AlignNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.EnableNotSupport;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaptionAndDescription64;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon64;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.StyleNameNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.gui.VisibilityNotSupported;
import com.vaadin.ui.AbstractOrderedLayout;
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
     * Starts empty; the setter stores the given reference without copying, so a caller that keeps
     * the map shares it with this component.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    /**
     * Vendor and map type are only stored and returned; any string, including null, is accepted
     * without checks.
     */
    private String vendor;
    private String mapType;

    private String icon;
    private String componentCaption;

    private String css;
    private Alignment alignment = Alignment.TOP_LEFT;

    private float boxExpandRatio;

    /**
     * Same layout as the chart placeholders: a single label, centered within this layout.
     */
    public MapViewer() {
        ChartContent content = new ChartContent("Map viewer");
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

    /**
     * Always false whatever was passed to setComponentEnabled, which ignores its argument; the
     * Vaadin enabled state is never touched here.
     */
    @Override
    public boolean isComponentEnabled() {
        return false;
    }

    @Override
    public void setComponentEnabled(boolean enabled) {
    }

    /**
     * Always null, because the style name setter below discards its value.
     */
    @Override
    public String getComponentStyleName() {
        return null;
    }

    @Override
    public void setComponentStyleName(String styleName) {
    }

    /**
     * Reports false even though the Vaadin component stays visible, since setVisible is never
     * called by this class.
     */
    @Override
    public boolean isComponentVisible() {
        return false;
    }

    @Override
    public void setComponentVisible(boolean visible) {
    }

    /**
     * No component may be placed inside the map viewer; its only child is the label from the
     * constructor.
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
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String iconString) {
        this.icon = iconString;
    }

    @Override
    public String getCss() {
        return css;
    }

    @Override
    public void setCss(String css) {
        this.css = css;
    }

    @Override
    public Alignment getAlign() {
        return alignment;
    }

    /**
     * The field records what getAlign returns, and the actual placement is handed to
     * ComponentHelper with this component.
     */
    @Override
    public void setAlign(Alignment align) {
        this.alignment = align;
        ComponentHelper.setComponentAlignment(this, align);
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    /**
     * The ratio is applied immediately only when the current parent is an ordered layout;
     * otherwise it is just remembered and not reapplied by this class on attach.
     */
    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout)getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    /**
     * The reported class name lies in a map package, unlike the charts package used by the chart
     * placeholders.
     */
    @Override
    public String getClassQualifiedName() {
        return "com.telsaria.charts.gui.components.map.MapViewer";
    }
}
