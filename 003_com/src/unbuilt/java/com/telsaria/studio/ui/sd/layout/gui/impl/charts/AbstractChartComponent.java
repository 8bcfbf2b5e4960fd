/*
 * Base for chart placeholders in the designer. The constructor puts a centered ChartContent label
 * carrying the given caption into the layout, and the rest of the class holds the element's
 * properties. The enabled and visible setters store their flags and pass them to the Vaadin
 * component. The id, style name, caption, icon, inheritance data, datasource name and XML element
 * are stored and returned as given. canContain always answers false, so no component can be placed
 * inside a chart.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.charts;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.AlignNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;

public class AbstractChartComponent extends VerticalLayout implements AlignNotSupported, GuiComponent,
        GuiComponent.HasCaptionAndDescription64, GuiComponent.HasIcon64, SelectiveContainer {
    private String id;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private String componentStyleName;
    /**
     * The datasource name is kept as plain text, with no check that such a source exists.
     */
    private String datasource;
    /**
     * The DOM element is held by reference, so changes made to it elsewhere show through getXml.
     */
    private Element xml;

    public AbstractChartComponent(String caption) {
        // The caption also picks a CSS class inside ChartContent: "Line chart" adds
        // "layout-chart-line_chart". A null caption fails there with a NullPointerException before
        // the label is added.
        ChartContent content = new ChartContent(caption);
        addComponent(content);
        // Centers the label inside the layout's single slot.
        setComponentAlignment(content, Alignment.MIDDLE_CENTER);
    }

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public Element getXml() {
        return xml;
    }

    public void setXml(Element xml) {
        this.xml = xml;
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

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        // Passes the flag to Vaadin so the placeholder looks disabled when the designer value is
        // false.
        setEnabled(componentEnabled);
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
        // Replaces the map reference itself; later changes the caller makes to that map show
        // through the getter.
        this.inheritanceMap = inheritanceMap;
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        // Passes the flag to Vaadin, so hiding the element hides the placeholder label with it.
        setVisible(componentVisible);
    }

    @Override
    public boolean canContain(Component component) {
        // Returns false for every argument, keeping the chart a leaf when components are dropped
        // onto it.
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
