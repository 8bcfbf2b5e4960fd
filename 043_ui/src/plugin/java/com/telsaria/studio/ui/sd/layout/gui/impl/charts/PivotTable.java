/*
 * Models a pivot table as a placeholder layout: a vertical layout that shows only a centred "Pivot
 * table" content label while holding every pivot setting as a plain field for callers to read and
 * write. Almost all accessors just store or return their field, with no validation or cross-field
 * checks, so rows, columns, aggregation, renderer and the rest are kept exactly as set. Only the
 * alignment and expand-ratio setters also push their value onto the live Vaadin layout. The
 * component reports a fixed XML namespace, prefix and qualified class name, and the nested
 * Renderer enum turns text into a renderer choice.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.charts;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.gui.AlignNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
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
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

@DisplayName("pivotTable")
@VaadinComponent(VerticalLayout.class)
public class PivotTable extends VerticalLayout implements AlignNotSupported, DataAware, GuiComponent, SelectiveContainer {
    private String id;

    private boolean editable;

    /**
     * Enabled and visible both start true; their setters only store the flag and do not change the
     * Vaadin component's own enabled or visible state.
     */
    private boolean componentEnabled = true;

    private boolean componentVisible = true;

    private InheritanceState inheritanceState;

    /**
     * Starts as an empty map, so the getter returns a non-null map until the setter replaces it;
     * the setter keeps whatever map it is given, null included, and the getter hands out this same
     * map object, so changes made through it land here.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    private UUID internalId;

    private String componentStyleName;

    private String datasource;

    private boolean autoSortUnusedProperties;

    private String unusedPropertiesVertical;

    /**
     * Defaults to 0, and the setter accepts any int, negative values included, without a range
     * check.
     */
    private int menuLimit;

    /**
     * Null until set; Renderer.parse also yields null for empty or unmatched text, so null is an
     * expected value for this field.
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
     * Exclusions reuse the PivotTableInclusions type; the two fields are set independently with no
     * check between them.
     */
    private PivotTableInclusions exclusions;

    private PivotTableDerivedProperties derivedProperties;

    private String dataContainer;

    private String css;

    /**
     * Starts at TOP_LEFT, but that default is only reported by getAlign; it is applied to the
     * layout only once setAlign is called.
     */
    private Alignment alignment = Alignment.TOP_LEFT;

    /**
     * Defaults to 0 and, like alignment, reaches the parent layout only through its setter.
     */
    private float boxExpandRatio;

    public PivotTable() {
        ChartContent content = new ChartContent("Pivot table");
        addComponent(content);
        // The content must be added first, because Vaadin's setComponentAlignment rejects a
        // component that is not already a child of this layout.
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
        this.componentEnabled = componentEnabled;
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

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
        return inheritanceMap;
    }

    @Override
    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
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
     * Returns false for every component, so no child can be placed in this container; its only
     * child is the content label added by the constructor.
     */
    @Override
    public boolean canContain(Component component) {
        return false;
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
     * Stores the value so getAlign reports it, then applies it through ComponentHelper; the field
     * and the applied alignment stay in step only while alignment is changed through this setter.
     */
    @Override
    public void setAlign(Alignment alignment) {
        this.alignment = alignment;
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // getParent is null before the component is attached and instanceof is false for null, so
        // an unattached component only records the ratio; a parent that is not an ordered layout
        // is skipped the same way. Under an ordered parent, the parent shares its spare space
        // among children by these ratios.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    /**
     * Returns a constant value, never null despite the annotation, and is paired with the fixed
     * prefix returned below.
     */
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

    /**
     * Returns a fixed qualified name in a different package from this class, so it is not derived
     * from getClass() and will not follow a rename or move of this class.
     */
    @Override
    public String getClassQualifiedName() {
        return "com.telsaria.charts.gui.components.pivot.PivotTable";
    }

    /**
     * parse matches text against these constant names, so renaming a constant changes which text
     * it accepts.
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
         * Returns null for null or empty text, otherwise the first constant whose name equals the
         * text ignoring case. For example "heatmap" gives HEATMAP and "Row_Heatmap" gives
         * ROW_HEATMAP, while "row heatmap" gives null because a space does not match the
         * underscore; whitespace is not trimmed, so " table" also gives null.
         */
        public static Renderer parse(String value) {
            if (StringUtils.isEmpty(value)) {
                return null;
            }
            for (Renderer type : values()) {
                if (StringUtils.equalsIgnoreCase(value, type.name())) {
                    return type;
                }
            }
            // Unmatched text yields null rather than an exception, so callers must expect null.
            return null;
        }
    }
}
