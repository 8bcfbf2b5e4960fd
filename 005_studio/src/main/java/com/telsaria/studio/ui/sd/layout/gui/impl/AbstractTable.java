/*
 * Backs a table element in the layout designer with a Vaadin InternalTable that shows placeholder
 * rows instead of real data. The table sits inside a vertical layout, and any other added
 * component, such as a ButtonsPanel, is placed above it. setColumns rebuilds the preview container
 * and the visible columns from a TableColumns model. The width and height setters either stretch
 * the table to 100% or swap in a fresh table when a size becomes undefined. The remaining members
 * store the designer's properties for the element.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.telsaria.studio.common.model.Action;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.components.InternalTable;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialHeight;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialWidth;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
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
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractTable extends EditableVerticalLayout
        implements GuiComponent, DataAware, GuiComponent.ActionsHolder, GuiComponent.HasSettings,
        Initializable, SelectiveContainer, FixedInitialHeight, FixedInitialWidth, GuiComponent.HasCaptionAndDescription64,
        GuiComponent.HasIcon64, GuiComponent.HasTabIndex {

    /**
     * The preview table itself. reinitializeTable replaces this reference, so other code must not
     * keep its own copy of it.
     */
    protected InternalTable table;

    protected String id;
    protected String datasource;
    protected TableColumns columns;
    protected boolean rowsCount;

    /**
     * Holds the element's actions. setActionsValue fills this same list in place through
     * ActionsConverter rather than assigning a new one.
     */
    protected List<Action> actions = new ArrayList<>();

    protected InheritanceState inheritanceState;
    protected Map<String, InheritanceState> inheritanceMap = new HashMap<String, InheritanceState>();
    protected UUID internalId;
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

    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The constructor's addComponent goes through the override below, so the table is inserted at
     * index 0. An expand ratio of 1 lets it take the space that other children leave.
     */
    public AbstractTable() {
        table = new InternalTable();
        addComponent(table);
        setExpandRatio(table, 1);
    }

    /**
     * Gives a newly created table two placeholder columns "a" and "b" by running them through
     * setColumns, like any other column model.
     */
    @Override
    public void initialize() {
        TableColumns columns = new TableColumns();

        TableColumn column = new TableColumn();
        column.setPropertyValue("id", "a");
        columns.getChildren().add(column);

        column = new TableColumn();
        column.setPropertyValue("id", "b");
        columns.getChildren().add(column);

        setColumns(columns);
    }

    @Override
    public boolean canContain(Component component) {
        return component instanceof ButtonsPanel;
    }

    /**
     * Every child is inserted at index 0, so a component added later, such as a ButtonsPanel,
     * appears above the table.
     */
    @Override
    public void addComponent(Component c) {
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

    public void setActionsValue(ActionsValue actionsValue) {
        ActionsConverter.toActions(actionsValue, actions);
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
        setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        setVisible(componentVisible);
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
    public void setComponentStyleName(String name) {
        this.componentStyleName = name;
    }

    public TableColumns getColumns() {
        return columns;
    }

    /**
     * Fixed starting sizes of 100 px high and 200 px wide.
     */
    @Override
    public void setFixedInitialHeight() {
        setHeight(100, Unit.PIXELS);
    }

    @Override
    public void setFixedInitialWidth() {
        setWidth(200, Unit.PIXELS);
    }

    @Override
    public void setWidth(float width, Unit unit) {
        super.setWidth(width, unit);

        // table is null only until the constructor body assigns it. A call that arrives from the
        // superclass constructor stops here.
        if (table == null) {
            return;
        }

        // When the width is undefined, the table is rebuilt rather than resized. When it is
        // defined, the table fills it at 100%.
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

        // Same rule as setWidth, applied to the height.
        if (Sizes.isHeightUndefined(this)) {
            reinitializeTable();
        } else {
            table.setHeight(100, Unit.PERCENTAGE);
        }
    }

    /**
     * Builds a replacement table that uses the old table as its container, then copies over the
     * visible columns, headers and per-column widths. It puts the new table at the old one's index
     * with the same expand ratio. The two-argument addComponent bypasses the index-0 override, so
     * the table keeps its position.
     */
    private void reinitializeTable() {
        InternalTable table = new InternalTable();
        table.setContainerDataSource(this.table);
        table.setVisibleColumns(this.table.getVisibleColumns());
        table.setColumnHeaders(this.table.getColumnHeaders());

        for (Object col : this.table.getVisibleColumns()) {
            table.setColumnWidth(col, this.table.getColumnWidth(col));
        }

        int componentIndex = getComponentIndex(this.table);
        removeComponent(this.table);
        addComponent(table, componentIndex);
        setExpandRatio(table, 1);
        this.table = table;
    }

    /**
     * Builds a preview container: group columns come first, then the plain columns, with duplicate
     * ids dropped. With no columns or an empty list the container gets columns "a" and "b".
     */
    public void setColumns(TableColumns columns) {
        // The model is stored before anything else, so getColumns returns it even if building the
        // preview fails later.
        this.columns = columns;

        final IndexedContainer cont = new IndexedContainer();

        final List<ValueModel> columnsList = new ArrayList<>();
        if (columns != null) {
            TableGroup group = columns.getGroup();
            if (group != null) {
                // Group children are added before plain columns, so they come first. addAllToList
                // keeps only the first model with a given id. For example, group [x] plus columns
                // [x, y] gives [x, y].
                addAllToList(columnsList, group.getChildren());
            }
            addAllToList(columnsList, columns.getColumns());
            if (!columnsList.isEmpty()) {
                for (ValueModel column : columnsList) {
                    String id = getColumnId(column);
                    // Each property's default value is its own id, so every preview cell shows its
                    // column's id.
                    cont.addContainerProperty(id, String.class, id);
                }
            } else {
                cont.addContainerProperty("a", String.class, "a");
                cont.addContainerProperty("b", String.class, "b");
            }
        } else {
            cont.addContainerProperty("a", String.class, "a");
            cont.addContainerProperty("b", String.class, "b");
        }

        // Five fixed rows, "Item 0" to "Item 4", give the preview some visible content.
        for (int i = 0; i < 5; i++) {
            cont.addItem("Item " + i);
        }

        table.setContainerDataSource(cont);
        // The previous style generator is cleared first, so link styling from an earlier column
        // set does not survive a rebuild.
        table.setCellStyleGenerator(null);

        if (columns != null && !columnsList.isEmpty()) {
            final List<String> visibleList = new ArrayList<>();
            final List<String> headerList = new ArrayList<>();
            final List<String> linkList = new ArrayList<>();
            for (ValueModel columnModel : columnsList) {
                // Each entry must be a TableColumn, because group children and plain columns alike
                // are cast here. Width and alignment are applied to every column, but only visible
                // ones add an id and a header.
                processColumnElement((TableColumn) columnModel, visibleList, headerList, linkList);
            }
            table.setVisibleColumns(visibleList.toArray(new Object[visibleList.size()]));
            table.setColumnHeaders(headerList.toArray(new String[headerList.size()]));

            if (!linkList.isEmpty()) {
                // Cells in columns flagged as links get the "link" style. All other cells get no
                // style.
                table.setCellStyleGenerator(new com.vaadin.ui.Table.CellStyleGenerator() {
                    @Override
                    public String getStyle(com.vaadin.ui.Table source, Object itemId, Object propertyId) {
                        if (linkList.contains(propertyId)) {
                            return "link";
                        }
                        return null;
                    }
                });
            }
        } else {
            table.setVisibleColumns(new Object[]{"a", "b"});
            table.setColumnHeaders(new String[]{"a", "b"});
        }
    }

    /**
     * Both the container properties and the visible-column ids use this method, so an override in
     * a subclass changes both together.
     */
    protected String getColumnId(ValueModel column) {
        return column.getId();
    }

    private void addAllToList(List<ValueModel> dest, List<? extends ValueModel> source) {
        for (final ValueModel model : source) {
            // Duplicates are detected by id. A model whose id is null never matches an existing
            // entry, so it is always appended.
            int idx = Iterables.indexOf(dest, new Predicate<ValueModel>() {
                @Override
                public boolean apply(@Nullable ValueModel input) {
                    return input != null && input.getId() != null && input.getId().equals(model.getId());
                }
            });
            if (idx == -1) {
                dest.add(model);
            }
        }
    }

    private void processColumnElement(TableColumn column, List<String> visibleList, List<String> headerList,
                                      List<String> linkList) {
        String id = getColumnId(column);

        String width = (String) column.getPropertyValue("width");
        if (!Strings.isNullOrEmpty(width)) {
            try {
                // Width must be a whole number of pixels. A value such as "12px" fails to parse,
                // the error is logged as a warning, and the column keeps its default width.
                table.setColumnWidth(id, Integer.valueOf(width));
            } catch (NumberFormatException e) {
                log.warn(e.getMessage());
            }
        }

        String visible = (String) column.getPropertyValue("visible");
        String collapsed = (String) column.getPropertyValue("collapsed");
        // A missing or empty "visible" counts as visible. A "collapsed" value of true hides the
        // column in any letter case, since Boolean.valueOf ignores case. For example, visible null
        // with collapsed "TRUE" is hidden.
        if ((Strings.isNullOrEmpty(visible) || Boolean.valueOf(visible)) && !Boolean.valueOf(collapsed)) {
            visibleList.add(id);
            // The header is resolved from the caption, the column id, the datasource and the
            // component's data.
            headerList.add(ModelHelper.attributeNameLocalized((String) column.getPropertyValue("caption"), id,
                datasource, getData()));
        }

        String align = (String) column.getPropertyValue("align");
        // Only the exact upper-case values LEFT, CENTER and RIGHT change alignment. Any other
        // value leaves the column's current alignment unchanged.
        if ("LEFT".equals(align)) {
            table.setColumnAlignment(id, com.vaadin.ui.Table.Align.LEFT);
        } else if ("CENTER".equals(align)) {
            table.setColumnAlignment(id, com.vaadin.ui.Table.Align.CENTER);
        } else if ("RIGHT".equals(align)) {
            table.setColumnAlignment(id, com.vaadin.ui.Table.Align.RIGHT);
        }

        String link = (String) column.getPropertyValue("link");
        if (Boolean.valueOf(link)) {
            linkList.add(id);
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
        return icon;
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
}
