/*
 * Describes a pivot table for the layout model: a vertical layout that shows only a centered
 * placeholder and carries the pivot settings as plain properties. Each getter and setter reads or
 * writes one field and nothing else, so setting rows, renderers or functions changes no visible
 * part of the component. canContain reports false for every child, so the placeholder added in the
 * constructor is the only content the class itself puts in. The nested Renderer enum turns
 * renderer names into constants, ignoring case.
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

import org.apache.commons.lang.StringUtils;

@VaadinComponent(VerticalLayout.class)
@DisplayName("pivotTable")
public class PivotTable extends VerticalLayout implements GuiComponent, SelectiveContainer, AlignNotSupported {

    /**
     * The field initializers below, such as the enabled and visible flags set to true and the
     * empty inheritance map, run before this body even though they appear after it in the source.
     */
    public PivotTable() {
        // The placeholder is a ChartContent labelled "Pivot table"; canContain below reports false
        // for any further child.
        ChartContent content = new ChartContent("Pivot table");
        addComponent(content);
        // Vaadin requires the component to be in the layout before its alignment is set and throws
        // IllegalArgumentException otherwise, so this call must follow addComponent.
        setComponentAlignment(content, Alignment.MIDDLE_CENTER);
    }

    private String id;

    private boolean editable;

    /**
     * Both flags start true, so a new component counts as enabled and visible until a setter says
     * otherwise.
     */
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private InheritanceState inheritanceState;
    /**
     * Starts as an empty map, so getInheritanceMap returns null only after setInheritanceMap has
     * been given null.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private String componentStyleName;

    private String datasource;

    private boolean autoSortUnusedProperties;
    private String unusedPropertiesVertical;
    /**
     * Zero until set; no range check is made, so a negative value is stored as given.
     */
    private int menuLimit;
    /**
     * Null until set, and stays null when Renderer.parse finds no match.
     */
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
    private PivotTableInclusions inclusions;
    /**
     * Uses the same type as inclusions, so both lists share one value format.
     */
    private PivotTableInclusions exclusions;
    private PivotTableDerivedProperties derivedProperties;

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

    /**
     * Stores the flag only; unlike the main-window buttons, the layout's own Vaadin enabled state
     * is left unchanged.
     */
    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    /**
     * Likewise stores only the flag; setVisible is not called here, so the layout stays shown
     * whatever the value.
     */
    @Override
    public void setComponentVisible(boolean componentVisible) {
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
        // Returns the live map, not a copy, so callers that put entries into it change this
        // component's state directly.
        return inheritanceMap;
    }

    @Override
    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        // Replaces the map reference outright; later reads see the given map, and a null argument
        // is stored as null.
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

    public int getMenuLimit() {
        return menuLimit;
    }

    public void setMenuLimit(int menuLimit) {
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
     * Always false, whatever the child's type and even for null, so no component is accepted as a
     * child.
     */
    @Override
    public boolean canContain(Component child) {
        return false;
    }

    /**
     * Renderer choices for the pivot table; the constant names are what parse matches against.
     */
    public enum Renderer {
        TABLE,
        TABLE_BAR_CHART,
        HEATMAP,
        ROW_HEATMAP,
        COL_HEATMAP,
        LINE_CHART,
        BAR_CHART,
        STACKED_BAR_CHART,
        AREA_CHART,
        SCATTER_CHART,
        TREEMAP,
        TSV_EXPORT;

        /**
         * Looks up a constant by name, ignoring case: "heatmap" and "HeatMap" both give HEATMAP.
         * Separators must match too, so "row heatmap" finds nothing while "row_heatmap" gives
         * ROW_HEATMAP.
         */
        public static Renderer parse(String s) {
            // Null and the empty string return null at once; a string of spaces is not empty,
            // falls through to the loop and matches no name.
            if (StringUtils.isEmpty(s)) return null;
            for (Renderer v : values()) {
                // Linear scan over the twelve constants in declaration order; names are unique, so
                // at most one can match.
                if (StringUtils.equalsIgnoreCase(s, v.name())) {
                    return v;
                }
            }
            // An unknown name gives null rather than an exception, so callers must check the
            // result.
            return null;
        }
    }
}
