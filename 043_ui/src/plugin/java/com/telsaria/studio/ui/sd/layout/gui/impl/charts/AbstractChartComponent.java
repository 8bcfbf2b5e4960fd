/*
 * Base for designer placeholders of chart components: each instance is a vertical layout whose
 * only child is a centered label naming the chart, while the chart's properties are kept in plain
 * fields for the designer to read and write. Subclasses supply just the caption and
 * getClassQualifiedName. The enabled, visible, align, description and box expand ratio setters
 * also push the value onto the live Vaadin component. The other setters only store their value.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.charts;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.gui.AlignNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaptionAndDescription64;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon64;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractChartComponent extends VerticalLayout implements AlignNotSupported,
        DataAware, GuiComponent, GuiComponent.HasCaptionAndDescription64, GuiComponent.HasIcon64, SelectiveContainer {

    private String id;

    /**
     * Both start true, matching the enabled and visible state of a freshly created Vaadin
     * component, so the getters agree with the real state before any setter runs.
     */
    private boolean componentEnabled = true;
    private boolean componentVisible = true;

    private InheritanceState inheritanceState;
    /**
     * Starts empty, so getInheritanceMap returns null only after setInheritanceMap(null); the
     * setter keeps the caller's reference without copying, so later changes by either side are
     * shared.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;

    private String componentStyleName;
    private String datasource;
    private String xml;

    private String icon;
    private String componentCaption;
    private String dataContainer;

    private String css;
    /**
     * TOP_LEFT is only the value getAlign reports until setAlign runs; this field by itself does
     * not move the component.
     */
    private Alignment alignment = Alignment.TOP_LEFT;

    private String description;

    /**
     * Defaults to 0 and is applied to the parent only by setBoxExpandRatio.
     */
    private float boxExpandRatio;

    /**
     * The caption must be non-null because ChartContent lowercases it; the label is centered
     * inside this layout independently of where the layout itself is aligned.
     */
    public AbstractChartComponent(String caption) {
        ChartContent content = new ChartContent(caption);
        addComponent(content);
        setComponentAlignment(content, Alignment.MIDDLE_CENTER);
    }

    @Override
    public String getDatasource() {
        return datasource;
    }

    @Override
    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    @Override
    public String getDataContainer() {
        return dataContainer;
    }

    @Override
    public void setDataContainer(String dataContainer) {
        this.dataContainer = dataContainer;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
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

    /**
     * The field is stored first and then mirrored to setEnabled, so isComponentEnabled and the
     * Vaadin enabled state stay equal as long as callers use this method rather than setEnabled
     * directly.
     */
    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        this.setEnabled(componentEnabled);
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
    public boolean isComponentVisible() {
        return componentVisible;
    }

    /**
     * Like setComponentEnabled, this keeps the field and the Vaadin visibility in step; calling
     * setVisible directly would leave the field stale.
     */
    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        this.setVisible(componentVisible);
    }

    /**
     * Returns false for every component, so nothing can be dropped into a chart; the label added
     * in the constructor remains the only child.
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
    public void setIconString(String icon) {
        this.icon = icon;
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

    @Override
    public void setAlign(Alignment alignment) {
        this.alignment = alignment;
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * The superclass call sets the Vaadin tooltip text, and the field keeps the same raw string so
     * getDescription returns exactly what was passed in.
     */
    @Override
    public void setDescription(String rawDescription) {
        super.setDescription(rawDescription);
        this.description = rawDescription;
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    /**
     * The ratio takes effect at once only when the current parent is an ordered layout; before the
     * component is attached it is just stored, and nothing in this class reapplies it later.
     */
    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout)getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Nullable
    @Override
    public String getXmlns() {
        return "http://schemas.telsaria.com/charts/charts.xsd";
    }

    @Nullable
    @Override
    public String getXmlnsPrefix() {
        return "chart";
    }
}
