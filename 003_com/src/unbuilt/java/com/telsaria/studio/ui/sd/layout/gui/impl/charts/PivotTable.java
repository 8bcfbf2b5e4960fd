/*
 * Stands in for a pivot table in the designer. The constructor adds a centered "Pivot table"
 * ChartContent label. The rest of the class is a bag of configuration read and written through
 * getters and setters: datasource, renderer, rows, columns, aggregations, filters, inclusions and
 * similar. No setter validates its value or changes what is drawn. The nested Renderer enum turns
 * stored renderer names back into constants. Enabled and visible flags are only recorded, and
 * canContain refuses every child.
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
import org.apache.commons.lang.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(VerticalLayout.class)
@DisplayName("pivotTable")
public class PivotTable extends VerticalLayout implements AlignNotSupported, GuiComponent, SelectiveContainer {

    /**
     * Constant names are written in upper case with underscores, which is the form that parse can
     * match.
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
         * Compares the text with each constant name while ignoring case and returns the first
         * match, so "heatmap" and "HeatMap" both give HEATMAP. Spaces and hyphens are not turned
         * into underscores, so "bar chart" gives null, as does any unknown text. Callers must be
         * ready for a null result.
         */
        public static Renderer parse(String name) {
            // StringUtils.isEmpty treats null and "" alike. Whitespace such as " " passes this
            // check, matches no constant in the loop, and also ends as null.
            if (StringUtils.isEmpty(name)) {
                return null;
            }
            for (Renderer renderer : values()) {
                if (StringUtils.equalsIgnoreCase(name, renderer.name())) {
                    return renderer;
                }
            }
            return null;
        }
    }

    private String id;
    /**
     * Defaults to false and is only stored. Nothing in this class reads it.
     */
    private boolean editable;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private String componentStyleName;
    private String datasource;
    /**
     * Defaults to false until a setter runs.
     */
    private boolean autoSortUnusedProperties;
    /**
     * Held as a string, not a boolean. Its text is passed through unchanged.
     */
    private String unusedPropertiesVertical;
    /**
     * Defaults to 0 when never set. The setter takes any int, negatives included.
     */
    private int menuLimit;
    /**
     * Null until set. Writing setRenderer(Renderer.parse(text)) with unknown text leaves it null.
     */
    private Renderer renderer;
    /**
     * The configuration objects from here down are held by reference and stay null until their
     * setters run.
     */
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
     * Uses the same type as inclusions, so the two lists share a structure and differ only in
     * which field holds them.
     */
    private PivotTableInclusions exclusions;
    private PivotTableDerivedProperties derivedProperties;

    public PivotTable() {
        ChartContent content = new ChartContent("Pivot table");
        addComponent(content);
        // Centers the placeholder label in the layout's only slot.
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
        // Only stores the flag. setEnabled is not called, so the placeholder looks the same for
        // either value.
        this.componentEnabled = componentEnabled;
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        // Only stores the flag. setVisible is not called, so the placeholder stays shown either
        // way.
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
        // Replaces the map reference itself; changes the caller makes later show through
        // getInheritanceMap.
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
        // Stored exactly as given, with no clamping or range check.
        this.menuLimit = menuLimit;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void setRenderer(Renderer renderer) {
        // Accepts null, which clears the choice.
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
        // The filter and sorter functions share the PivotTableFunction type but are kept in
        // separate fields.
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

    @Override
    public boolean canContain(Component component) {
        // Refuses every component, keeping the pivot table a leaf in the designer tree.
        return false;
    }
}
