/*
 * Stands in for a data table in the screen designer: a vertical layout holding an InternalTable
 * that shows the configured columns over five placeholder rows. Column definitions arrive through
 * setColumns, which builds a container of string properties. It then applies each column's width,
 * visibility, caption, alignment and link style to the table. Size changes decide whether the
 * table fills the layout or is rebuilt with undefined size by reinitializeTable, which copies its
 * data and column settings. The other members store designer properties, and a few also push their
 * value into the Vaadin component state.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.telsaria.studio.backend.model.Action;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.components.InternalTable;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialHeight;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialWidth;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent$ActionsHolder;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent$HasCaptionAndDescription64;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent$HasIcon64;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent$HasModule;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent$HasSettings;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent$HasTabIndex;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.telsaria.studio.ui.sd.layout.model.prop.ActionsConverter;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumns;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableGroup;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.Sizes;
import com.intellij.openapi.module.Module;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractTable extends EditableVerticalLayout implements DataAware, FixedInitialHeight, FixedInitialWidth,
        GuiComponent, GuiComponent$ActionsHolder, GuiComponent$HasCaptionAndDescription64, GuiComponent$HasIcon64,
        GuiComponent$HasModule, GuiComponent$HasSettings, GuiComponent$HasTabIndex, Initializable, SelectiveContainer {

    /**
     * The wrapped table; reinitializeTable replaces this reference, so code should read the field
     * rather than keep its own copy.
     */
    protected InternalTable table;
    protected String id;
    protected String datasource;
    protected TableColumns columns;
    protected boolean rowsCount;
    /**
     * The same list instance is returned by getActions and handed to ActionsConverter by
     * setActionsValue.
     */
    protected List<Action> actions = new ArrayList<>();
    protected InheritanceState inheritanceState;
    protected Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    protected UUID internalId;
    /**
     * These flags keep the designer value; their setters also apply it to the Vaadin enabled and
     * visible state.
     */
    protected boolean componentEnabled = true;
    protected boolean componentVisible = true;
    protected boolean settingsEnabled = true;

    protected boolean reorderingAllowed = true;
    protected boolean sortable = true;

    protected String componentStyleName;

    private String icon;
    private String componentCaption;
    private boolean textSelectionEnabled = false;
    private int tabIndex;
    private String dataContainer;
    /**
     * The logger is keyed by the runtime class and used to warn about unreadable column widths.
     */
    protected Logger log = LoggerFactory.getLogger(this.getClass());
    private Module module;
    private String css;
    private float boxExpandRatio;

    public AbstractTable() {
        table = new InternalTable();
        // addComponent is overridden to insert at index 0, so the table starts as the only child
        // and anything added later goes above it; the expand ratio lets it take the free height.
        addComponent(table);
        setExpandRatio(table, 1f);
    }

    @Override
    public void initialize() {
        // The default model has two columns with ids a and b, the same pair setColumns falls back
        // to.
        TableColumns columns = new TableColumns();
        TableColumn columnA = new TableColumn();
        columnA.setPropertyValue("id", "a");
        columns.getChildren().add(columnA);
        TableColumn columnB = new TableColumn();
        columnB.setPropertyValue("id", "b");
        columns.getChildren().add(columnB);
        setColumns(columns);
    }

    @Override
    public boolean canContain(Component component) {
        // Only ButtonsPanel instances can be placed inside the table in the designer.
        return component instanceof ButtonsPanel;
    }

    @Override
    public void addComponent(Component c) {
        // Every single-argument add inserts at the top, ahead of the table.
        super.addComponent(c, 0);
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
    public String getDatasource() {
        return datasource;
    }

    @Override
    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public boolean isRowsCount() {
        return rowsCount;
    }

    public void setRowsCount(boolean rowsCount) {
        this.rowsCount = rowsCount;
    }

    @Override
    public List<Action> getActions() {
        return actions;
    }

    public ActionsValue getActionsValue() {
        return ActionsConverter.toActionsValue(actions);
    }

    public void setActionsValue(ActionsValue value) {
        ActionsConverter.toActions(value, actions, this.module);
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
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        this.setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        this.setVisible(componentVisible);
    }

    @Override
    public boolean isSettingsEnabled() {
        return settingsEnabled;
    }

    @Override
    public void setSettingsEnabled(boolean settingsEnabled) {
        this.settingsEnabled = settingsEnabled;
    }

    public boolean isReorderingAllowed() {
        return reorderingAllowed;
    }

    public void setReorderingAllowed(boolean reorderingAllowed) {
        this.reorderingAllowed = reorderingAllowed;
    }

    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    public TableColumns getColumns() {
        return columns;
    }

    @Override
    public void setFixedInitialHeight() {
        // The initial height is 100 px; it goes through the overridden setHeight, so the table is
        // set to fill it.
        this.setHeight(100, Unit.PIXELS);
    }

    @Override
    public void setFixedInitialWidth() {
        // The initial width is 200 px, applied through the overridden setWidth.
        this.setWidth(200, Unit.PIXELS);
    }

    @Override
    public void setWidth(float width, Unit unit) {
        super.setWidth(width, unit);
        // The guard covers calls that arrive before the constructor has assigned table, because
        // this class's field assignments run after the superclass constructor.
        if (table == null) {
            return;
        }
        // An undefined width needs a fresh table of undefined size; a defined one makes the table
        // fill the layout, so setWidth(200, PIXELS) sets the table to 100%.
        if (Sizes.isWidthUndefined(this)) {
            reinitializeTable();
        } else {
            table.setWidth(100, Unit.PERCENTAGE);
        }
    }

    @Override
    public void setHeight(float height, Unit unit) {
        super.setHeight(height, unit);
        if (table == null) {
            return;
        }
        if (Sizes.isHeightUndefined(this)) {
            reinitializeTable();
        } else {
            table.setHeight(100, Unit.PERCENTAGE);
        }
    }

    /**
     * Builds a replacement table, copies its container, visible columns, headers and widths from
     * the current one, then puts it at the old index.
     */
    private void reinitializeTable() {
        InternalTable table = new InternalTable();
        // The old table serves as the container data source, so its properties and items carry
        // over.
        table.setContainerDataSource(this.table);
        table.setVisibleColumns(this.table.getVisibleColumns());
        table.setColumnHeaders(this.table.getColumnHeaders());

        for (Object visibleColumn : this.table.getVisibleColumns()) {
            table.setColumnWidth(visibleColumn, this.table.getColumnWidth(visibleColumn));
        }

        int index = this.getComponentIndex(this.table);
        this.removeComponent(this.table);
        // The two-argument add keeps the original index instead of being forced to 0.
        this.addComponent(table, index);
        this.setExpandRatio(table, 1f);

        this.table = table;
    }

    public void setColumns(TableColumns columns) {
        this.columns = columns;

        // A new container is built on each call, with one String property per column id whose
        // default value is the id, so every cell shows its column id.
        IndexedContainer ds = new IndexedContainer();
        List<ValueModel> allColumns = new ArrayList<>();
        if (columns != null) {
            // Group children come before top-level columns, and a column whose id has already
            // appeared is skipped, so for a duplicate id the group's entry is kept.
            TableGroup group = columns.getGroup();
            if (group != null) {
                addAllToList(allColumns, group.getChildren());
            }
            addAllToList(allColumns, columns.getColumns());

            if (!allColumns.isEmpty()) {
                for (ValueModel column : allColumns) {
                    String id = getColumnId(column);
                    ds.addContainerProperty(id, String.class, id);
                }
            }
            else {
                // An empty column model falls back to columns a and b.
                ds.addContainerProperty("a", String.class, "a");
                ds.addContainerProperty("b", String.class, "b");
            }
        }
        else {
            ds.addContainerProperty("a", String.class, "a");
            ds.addContainerProperty("b", String.class, "b");
        }

        // Five placeholder rows, with ids Item 0 to Item 4.
        for (int i = 0; i < 5; i++) {
            ds.addItem("Item " + i);
        }
        table.setContainerDataSource(ds);

        // Clears any link styling left from a previous call before it is rebuilt below.
        table.setCellStyleGenerator(null);

        if (columns != null && !allColumns.isEmpty()) {
            List<String> visibleColumns = new ArrayList<>();
            List<String> visibleColumnCaptions = new ArrayList<>();
            List<String> columnsWithLinks = new ArrayList<>();

            for (ValueModel column : allColumns) {
                // The cast assumes every group child and column is a TableColumn.
                processColumnElement((TableColumn) column, visibleColumns, visibleColumnCaptions, columnsWithLinks);
            }

            // Only columns that processColumnElement marked visible are shown, in model order,
            // with captions matched by position.
            table.setVisibleColumns(visibleColumns.toArray(new Object[visibleColumns.size()]));
            table.setColumnHeaders(visibleColumnCaptions.toArray(new String[visibleColumnCaptions.size()]));
            if (!columnsWithLinks.isEmpty()) {
                // Cells in link columns get the style name link and all others get none.
                table.setCellStyleGenerator(new Table.CellStyleGenerator() {
                    @Override
                    public String getStyle(Table source, Object itemId, Object propertyId) {
                        if (columnsWithLinks.contains(propertyId)) {
                            return "link";
                        } else {
                            return null;
                        }
                    }
                });
            }
        }
        else {
            table.setVisibleColumns("a", "b");
            table.setColumnHeaders("a", "b");

        }
    }

    /**
     * Overridable hook used both for property ids and for spotting duplicates.
     */
    protected String getColumnId(ValueModel column) {
        return column.getId();
    }

    private void addAllToList(List<ValueModel> list, List<? extends ValueModel> toAdd) {
        for (ValueModel entry : toAdd) {
            // Linear search that adds the entry only when no element in the list has an equal id,
            // with null ids compared through Objects.equals.
            if (Iterables.indexOf(list, new Predicate<ValueModel>() {
                @Override
                public boolean apply(ValueModel input) {
                    return Objects.equals(getColumnId(input), getColumnId(entry));
                }
            }) == -1) {
                list.add(entry);
            }
        }
    }

    private void processColumnElement(TableColumn column, List<String> visibleColumns,
                                      List<String> visibleColumnCaptions, List<String> columnsWithLinks) {
        String columnId = getColumnId(column);

        // A width that is not an integer, such as 120px, is logged and ignored; an empty width
        // leaves the column width untouched.
        String width = (String) column.getPropertyValue("width");
        if (!Strings.isNullOrEmpty(width)) {
            try {
                table.setColumnWidth(columnId, Integer.valueOf(width));
            } catch (NumberFormatException e) {
                log.warn(e.getMessage());
            }
        }

        String visible = (String) column.getPropertyValue("visible");
        String collapsed = (String) column.getPropertyValue("collapsed");
        // Boolean.valueOf is true only for a case-insensitive true, so a column shows when visible
        // is unset or true and collapsed is anything else; visible=yes hides it, collapsed=yes
        // does not.
        if (Strings.isNullOrEmpty(visible) || Boolean.valueOf(visible)) {
            if (!Boolean.valueOf(collapsed)) {
                visibleColumns.add(columnId);
                // The header comes from ModelHelper, using the caption property, the column id and
                // this table's data id.
                visibleColumnCaptions.add(ModelHelper.attributeNameLocalized((String) column.getPropertyValue("caption"),
                        columnId, getDataId(), this));
            }
        }

        String align = (String) column.getPropertyValue("align");
        // Only the exact upper-case values are recognised; anything else leaves the column's
        // current alignment.
        if ("LEFT".equals(align)) {
            table.setColumnAlignment(columnId, Table.Align.LEFT);
        } else if ("CENTER".equals(align)) {
            table.setColumnAlignment(columnId, Table.Align.CENTER);
        } else if ("RIGHT".equals(align)) {
            table.setColumnAlignment(columnId, Table.Align.RIGHT);
        }

        // A link value of true, in any case, adds the column to the styled set.
        boolean link = Boolean.valueOf((String) column.getPropertyValue("link"));
        if (link) {
            columnsWithLinks.add(columnId);
        }
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String caption) {
        this.componentCaption = caption;
    }

    @Override
    public String getIconString() {
        return this.icon;
    }

    @Override
    public void setIconString(String icon) {
        this.icon = icon;
    }

    public boolean isTextSelectionEnabled() {
        return textSelectionEnabled;
    }

    public void setTextSelectionEnabled(boolean textSelectionEnabled) {
        this.textSelectionEnabled = textSelectionEnabled;
    }

    @Override
    public int getTabIndex() {
        return tabIndex;
    }

    @Override
    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    @Override
    public Module getModule() {
        return module;
    }

    @Override
    public void setModule(Module module) {
        this.module = module;
    }

    @Override
    public String getDataContainer() {
        return dataContainer;
    }

    @Override
    public void setDataContainer(String dataContainer) {
        this.dataContainer = dataContainer;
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
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // The ratio is applied only when the parent is an ordered layout; otherwise it is just
        // stored.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }
}
