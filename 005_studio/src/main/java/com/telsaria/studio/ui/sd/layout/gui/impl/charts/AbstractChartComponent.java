/*
 * Provides the shared base for chart placeholders in the designer: the constructor puts a centered
 * ChartContent label showing the caption text into a vertical layout. Beyond that label, the class
 * stores the designer's id, caption, icon, style name, data source, XML element and inheritance
 * data. canContain always returns false, so no component can be dropped into a chart. The enabled
 * and visible setters are the only setters that also change the Vaadin component.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.charts;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.AlignNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;

public class AbstractChartComponent extends VerticalLayout implements GuiComponent, SelectiveContainer, AlignNotSupported,
        GuiComponent.HasCaptionAndDescription64, GuiComponent.HasIcon64 {
    private String id;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private String componentStyleName;
    /**
     * Data source name and XML element are only held here for other code to read and write; no
     * method in this class uses them.
     */
    private String datasource;
    private Element xml;
    private String icon;
    private String componentCaption;

    /**
     * The label is added before its alignment is set, because setComponentAlignment applies only
     * to a component already in the layout.
     */
    public AbstractChartComponent(String captionText) {
        Label content = new ChartContent(captionText);
        addComponent(content);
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

    /**
     * Only records the name; it is not added to the Vaadin layout's styles.
     */
    @Override
    public void setComponentStyleName(String name) {
        this.componentStyleName = name;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean enabled) {
        componentEnabled = enabled;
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

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean visible) {
        componentVisible = visible;
        setVisible(visible);
    }

    /**
     * Refusing every component keeps the placeholder label as the chart's only child.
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
