/*
 * Represents a pivot table in the layout designer as a vertical layout that shows one centered
 * ChartContent child and otherwise only stores settings. The constructor builds that child, and
 * every other method just reads or writes a field, so none of the settings from datasource to
 * derived properties changes what the layout displays. The GuiComponent members keep identity,
 * enabled, visible, style and inheritance values, and canContain tells SelectiveContainer callers
 * that nothing may be placed inside.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.charts;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.AlignNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableAggregation;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableAggregations;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableColumns;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableDerivedProperties;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableInclusions;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableProperties;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTablePropertiesList;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRendererOptions;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRenderers;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRows;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(VerticalLayout.class)
@DisplayName("pivotTable")
public class PivotTable extends VerticalLayout implements AlignNotSupported, GuiComponent, SelectiveContainer {

    /**
     * Designer-level id returned by getComponentId; it is kept apart from internalId, and no code
     * here ties it to the layout's own Vaadin id.
     */
    private String id;
    private boolean editable;

    /**
     * Both flags start true, but their setters only store the value and never call setEnabled or
     * setVisible, so the Vaadin state of the layout is untouched.
     */
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private InheritanceState inheritanceState;
    /**
     * Starts as an empty map so getInheritanceMap returns non-null until setInheritanceMap
     * replaces it, which may store null. The getter hands out this same map, so a caller's changes
     * alter this component's state.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private String componentStyleName;

    /**
     * Kept as a string name; nothing here resolves it to data.
     */
    private String datasource;
    /**
     * Defaults to false as a primitive.
     */
    private boolean autoSortUnusedProperties;

    /**
     * Held as text rather than a boolean, and no parsing happens in this class.
     */
    private String unusedPropertiesVertical;
    /**
     * Boxed Integer so an unset value (null) stays distinct from a limit of 0.
     */
    private Integer menuLimit;
    private Renderer renderer;

    private PivotTableProperties properties;
    private PivotTableRows rows;
    private PivotTableColumns columns;
    private PivotTableAggregation aggregation;
    private PivotTablePropertiesList aggregationProperties;
    private PivotTableAggregations aggregations;
    private PivotTableRenderers renderers;
    private PivotTablePropertiesList hiddenProperties;
    private PivotTableFunction filterFunction;
    private PivotTableFunction sortersFunction;
    private PivotTableRendererOptions rendererOptions;
    /**
     * Inclusions and exclusions share the PivotTableInclusions type; only the field they are
     * stored in tells them apart.
     */
    private PivotTableInclusions inclusions;
    private PivotTableInclusions exclusions;
    private PivotTableDerivedProperties derivedProperties;

    /**
     * Builds the one visible child; every later setter leaves the child list as it is.
     */
    public PivotTable() {
        ChartContent content = new ChartContent("Pivot table");
        addComponent(content);
        // Must follow addComponent, because Vaadin's ordered layouts reject setComponentAlignment
        // for a component that is not already a child.
        setComponentAlignment(content, Alignment.MIDDLE_CENTER);
    }

    @Override
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String id) {
        this.id = id;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        // Unlike BaseMainButton and FtsField, this setter does not call setEnabled, so a disabled
        // pivot table still renders enabled.
        this.componentEnabled = componentEnabled;
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        // Stores the flag only; the layout stays visible to Vaadin whatever value is set here.
        this.componentVisible = componentVisible;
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
        // Stores the given reference as is, with no copy, so later changes to that map by the
        // caller show up here.
        this.inheritanceMap = inheritanceMap;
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
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public boolean isAutoSortUnusedProperties() {
        return autoSortUnusedProperties;
    }

    public void setAutoSortUnusedProperties(boolean autoSortUnusedProperties) {
        this.autoSortUnusedProperties = autoSortUnusedProperties;
    }

    public String getUnusedPropertiesVertical() {
        return unusedPropertiesVertical;
    }

    public void setUnusedPropertiesVertical(String unusedPropertiesVertical) {
        this.unusedPropertiesVertical = unusedPropertiesVertical;
    }

    public Integer getMenuLimit() {
        return menuLimit;
    }

    public void setMenuLimit(Integer menuLimit) {
        this.menuLimit = menuLimit;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public PivotTableProperties getProperties() {
        return properties;
    }

    public void setProperties(PivotTableProperties properties) {
        this.properties = properties;
    }

    public PivotTableRows getRows() {
        return rows;
    }

    public void setRows(PivotTableRows rows) {
        this.rows = rows;
    }

    public PivotTableColumns getColumns() {
        return columns;
    }

    public void setColumns(PivotTableColumns columns) {
        this.columns = columns;
    }

    public PivotTableAggregation getAggregation() {
        return aggregation;
    }

    public void setAggregation(PivotTableAggregation aggregation) {
        this.aggregation = aggregation;
    }

    public PivotTablePropertiesList getAggregationProperties() {
        return aggregationProperties;
    }

    public void setAggregationProperties(PivotTablePropertiesList aggregationProperties) {
        this.aggregationProperties = aggregationProperties;
    }

    public PivotTableAggregations getAggregations() {
        return aggregations;
    }

    public void setAggregations(PivotTableAggregations aggregations) {
        this.aggregations = aggregations;
    }

    public PivotTableRenderers getRenderers() {
        return renderers;
    }

    public void setRenderers(PivotTableRenderers renderers) {
        this.renderers = renderers;
    }

    public PivotTablePropertiesList getHiddenProperties() {
        return hiddenProperties;
    }

    public void setHiddenProperties(PivotTablePropertiesList hiddenProperties) {
        this.hiddenProperties = hiddenProperties;
    }

    public PivotTableFunction getFilterFunction() {
        return filterFunction;
    }

    public void setFilterFunction(PivotTableFunction filterFunction) {
        this.filterFunction = filterFunction;
    }

    public PivotTableFunction getSortersFunction() {
        return sortersFunction;
    }

    public void setSortersFunction(PivotTableFunction sortersFunction) {
        this.sortersFunction = sortersFunction;
    }

    public PivotTableRendererOptions getRendererOptions() {
        return rendererOptions;
    }

    public void setRendererOptions(PivotTableRendererOptions rendererOptions) {
        this.rendererOptions = rendererOptions;
    }

    public PivotTableInclusions getInclusions() {
        return inclusions;
    }

    public void setInclusions(PivotTableInclusions inclusions) {
        this.inclusions = inclusions;
    }

    public PivotTableInclusions getExclusions() {
        return exclusions;
    }

    public void setExclusions(PivotTableInclusions exclusions) {
        this.exclusions = exclusions;
    }

    public PivotTableDerivedProperties getDerivedProperties() {
        return derivedProperties;
    }

    public void setDerivedProperties(PivotTableDerivedProperties derivedProperties) {
        this.derivedProperties = derivedProperties;
    }

    /**
     * Answers false for every argument, null included, without reading it, so a designer asking
     * this container will never place a child into it.
     */
    @Override
    public boolean canContain(Component component) {
        return false;
    }
}
