/*
 * Models one table column in the designer as a Vaadin Label whose column settings sit in plain
 * fields with getters and setters. Marker interfaces declare id, CSS, alignment, size, margin and
 * style name unsupported, and the matching methods keep nothing: getters return null or 0 and
 * setters drop the value. Column alignment lives in its own string, columnAlign, instead.
 * getIdOrProperty supplies the column's identity, preferring columnId over property, and
 * getInsteadOfIdValue returns that value because getComponentId always returns null.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.AlignNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.CssNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaption;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasDescription;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasFormatter;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.IdNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.MarginNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.ResponsiveNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.SizeNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.StyleNameNotSupported;
import com.telsaria.studio.ui.sd.layout.model.prop.value.AggregationValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ColumnRendererValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FormatterValue;
import com.intellij.openapi.util.text.StringUtil;
import com.vaadin.ui.Alignment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DisplayName("column")
public class TableColumn extends com.vaadin.ui.Label implements AlignNotSupported, CssNotSupported, GuiComponent, HasCaption, HasDescription, HasFormatter,
        HasOptionsDatasource, IdNotSupported, MarginNotSupported, ResponsiveNotSupported, SizeNotSupported, StyleNameNotSupported {
    /**
     * Protected, unlike the other fields, so subclasses can reach it directly.
     */
    protected UUID internalId;
    private InheritanceState inheritanceState;
    /**
     * Starts as an empty map; the setter replaces the reference and the getter returns that same
     * instance.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private String columnId;
    private boolean componentEnabled = true;
    private String componentCaption;
    /**
     * Holds the column's alignment as text, since getAlign and setAlign ignore alignment for this
     * class.
     */
    private String columnAlign;
    private boolean captionAsHtml;
    private boolean collapsed;
    private String captionProperty;
    private String dateFormat;
    private String description;
    /**
     * editable and captionAsHtml start false, collapsible, resizable, sortable and visible start
     * true, and every int field starts at 0.
     */
    private boolean editable = false;
    private String property;
    private boolean componentVisible = true;
    /**
     * renderer, formatter and aggregation are value objects that stay null until their setters are
     * called.
     */
    private ColumnRendererValue renderer;
    private boolean collapsible = true;
    private String collapsingToggleCaption;
    /**
     * An int column setting kept apart from the float box expand ratio, which this class always
     * reports as 0.
     */
    private int expandRatio;
    private FormatterValue formatter;
    /**
     * No check keeps minimumWidth below maximumWidth or columnWidth between them; each setter
     * stores its number as given.
     */
    private int maximumWidth;
    private int minimumWidth;
    private boolean resizable = true;
    private boolean sortable = true;
    private int columnWidth;
    /**
     * optionsDatasource and optionsContainer are stored independently; setting one does not clear
     * the other.
     */
    private String optionsDatasource;
    private String optionsContainer;
    private String generator;
    /**
     * The link flag and the linkInvoke, linkScreen and linkScreenOpenType strings are stored
     * separately; setting link to false leaves the strings as they were.
     */
    private boolean link;
    private String linkInvoke;
    private String linkScreen;
    private String linkScreenOpenType;
    private int maxTextLength;
    private AggregationValue aggregation;
    /**
     * Free text, null until set, with no check against allowed values.
     */
    private String sort;

    public ColumnRendererValue getRenderer() {
        return renderer;
    }

    public void setRenderer(ColumnRendererValue renderer) {
        this.renderer = renderer;
    }

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    @Override
    public String getOptionsDatasource() {
        return optionsDatasource;
    }

    @Override
    public void setOptionsDatasource(String optionsDatasource) {
        this.optionsDatasource = optionsDatasource;
    }

    @Override
    public String getOptionsContainer() {
        return optionsContainer;
    }

    @Override
    public void setOptionsContainer(String optionsContainer) {
        this.optionsContainer = optionsContainer;
    }

    public String getGenerator() {
        return generator;
    }

    public void setGenerator(String generator) {
        this.generator = generator;
    }

    public boolean isLink() {
        return link;
    }

    public void setLink(boolean link) {
        this.link = link;
    }

    public String getLinkInvoke() {
        return linkInvoke;
    }

    public void setLinkInvoke(String linkInvoke) {
        this.linkInvoke = linkInvoke;
    }

    public String getLinkScreen() {
        return linkScreen;
    }

    public void setLinkScreen(String linkScreen) {
        this.linkScreen = linkScreen;
    }

    public String getLinkScreenOpenType() {
        return linkScreenOpenType;
    }

    public void setLinkScreenOpenType(String linkScreenOpenType) {
        this.linkScreenOpenType = linkScreenOpenType;
    }

    public int getMaxTextLength() {
        return maxTextLength;
    }

    public void setMaxTextLength(int maxTextLength) {
        this.maxTextLength = maxTextLength;
    }

    public AggregationValue getAggregation() {
        return aggregation;
    }

    public void setAggregation(AggregationValue aggregation) {
        this.aggregation = aggregation;
    }

    public boolean isCollapsible() {
        return collapsible;
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

    public String getCollapsingToggleCaption() {
        return collapsingToggleCaption;
    }

    public void setCollapsingToggleCaption(String collapsingToggleCaption) {
        this.collapsingToggleCaption = collapsingToggleCaption;
    }

    public int getExpandRatio() {
        return expandRatio;
    }

    public void setExpandRatio(int expandRatio) {
        this.expandRatio = expandRatio;
    }

    public int getMaximumWidth() {
        return maximumWidth;
    }

    public void setMaximumWidth(int maximumWidth) {
        this.maximumWidth = maximumWidth;
    }

    public int getMinimumWidth() {
        return minimumWidth;
    }

    public void setMinimumWidth(int minimumWidth) {
        this.minimumWidth = minimumWidth;
    }

    public boolean isResizable() {
        return resizable;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    public int getColumnWidth() {
        return columnWidth;
    }

    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getCaptionProperty() {
        return captionProperty;
    }

    public void setCaptionProperty(String captionProperty) {
        this.captionProperty = captionProperty;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    @Override
    public String getCss() {
        // Returns null on every call, and setCss below ignores its argument, in line with
        // CssNotSupported.
        return null;
    }

    @Override
    public void setCss(String css) {
    }

    @Override
    public Alignment getAlign() {
        // Always null; a column's alignment is read through getColumnAlign instead.
        return null;
    }

    @Override
    public void setAlign(Alignment alignment) {
    }

    public String getColumnAlign() {
        return columnAlign;
    }

    public void setColumnAlign(String columnAlign) {
        this.columnAlign = columnAlign;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
    }

    @Override
    public float getBoxExpandRatio() {
        return 0;
    }

    @Override
    public String getComponentStyleName() {
        // No style name is kept: the getter returns null and the setter discards its argument.
        return null;
    }

    @Override
    public void setComponentStyleName(String style) {
    }

    @Override
    public String getComponentId() {
        // Always null, so code that needs a key for a column should call getInsteadOfIdValue,
        // which is built from columnId and property.
        return null;
    }

    @Override
    public void setComponentId(String id) {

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
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        // Only stored; unlike TabSheet, setEnabled is not called on the Label.
        this.componentEnabled = componentEnabled;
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
    public void setComponentVisible(boolean componentVisible) {
        // Only stored; the Label's own visibility is left as it is.
        this.componentVisible = componentVisible;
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
    public void setCaptionAsHtml(boolean captionAsHtml) {
        // Passes the flag to the Label first, then records it in the field that isCaptionAsHtml
        // reads.
        super.setCaptionAsHtml(captionAsHtml);
        this.captionAsHtml = captionAsHtml;
    }

    public boolean isCaptionAsHtml() {
        return captionAsHtml;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        // The Label gets the text through super, while getDescription returns this field rather
        // than the Label's value.
        super.setDescription(description);
        this.description = description;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public FormatterValue getFormatter() {
        return formatter;
    }

    @Override
    public void setFormatter(FormatterValue formatter) {
        this.formatter = formatter;
    }

    @Override
    public String getInsteadOfIdValue() {
        // Supplies the identifying text that getComponentId does not.
        return getIdOrProperty();
    }

    public String getIdOrProperty() {
        // columnId wins unless it is null or empty, and then property is used. Example: columnId
        // "" with property "name" gives "name"; columnId "nameCol" gives "nameCol" whatever
        // property holds; both null gives null.
        return StringUtil.isEmpty(columnId) ? property : columnId;
    }

    @Override
    public String getClassQualifiedName() {
        // Fixed class name string returned for this model column.
        return "com.telsaria.cuba.gui.components.Table.Column";
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }
}
