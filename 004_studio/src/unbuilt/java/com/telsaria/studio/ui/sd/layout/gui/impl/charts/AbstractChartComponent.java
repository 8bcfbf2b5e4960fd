/*
 * Vertical Vaadin layout that shows a centered ChartContent with a caption and holds the state a
 * GuiComponent exposes: ids, style name, data source, an XML element and inheritance data. The
 * enabled and visible flags are stored and also pushed to the Vaadin component, while the other
 * setters only record values. canContain always returns false, so this layout accepts no child
 * components.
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

public class AbstractChartComponent extends VerticalLayout implements AlignNotSupported, GuiComponent, SelectiveContainer {

    private String id;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private InheritanceState inheritanceState;
    /**
     * Starts empty rather than null, so it can be read before any setter runs; setInheritanceMap
     * replaces the reference, not the contents.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private String componentStyleName;
    private String datasource;
    /**
     * DOM element held as given; the class itself never reads or changes it.
     */
    private Element xml;

    /**
     * The caption goes only to the inner ChartContent; the layout itself gets none.
     */
    public AbstractChartComponent(String caption) {
        super();
        ChartContent chartContent = new ChartContent(caption);
        addComponent(chartContent);
        setComponentAlignment(chartContent, Alignment.MIDDLE_CENTER);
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
    public void setComponentStyleName(String styleName) {
        this.componentStyleName = styleName;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean enabled) {
        this.componentEnabled = enabled;
        // Mirrors the stored flag onto Vaadin's enabled state, so isComponentEnabled and the
        // rendered state stay in step.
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
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean visible) {
        this.componentVisible = visible;
        // Same pairing as setComponentEnabled, applied to visibility.
        setVisible(visible);
    }

    @Override
    public boolean canContain(Component component) {
        return false;
    }
}
