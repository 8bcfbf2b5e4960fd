/*
 * Designer preview of a table: a vertical layout holding an InternalTable that shows placeholder
 * rows for the columns the user defines. setColumns turns a TableColumns model into a fresh
 * IndexedContainer with one String property per column and five items. It then sets visible
 * columns, headers, widths, alignment and link styling on the inner table. Size changes either
 * keep the inner table at 100% of the layout or replace it with a copy when the layout's size is
 * undefined. The remaining members store designer property values, and some of them are also
 * pushed to the Vaadin component or its parent layout.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Alignment;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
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
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractTable extends EditableVerticalLayout implements DataAware, FixedInitialHeight, FixedInitialWidth,
        GuiComponent,
        GuiComponent.ActionsHolder,
        GuiComponent.HasCaptionAndDescription64,
        GuiComponent.HasIcon64,
        GuiComponent.HasModule,
        GuiComponent.HasSettings,
        GuiComponent.HasTabIndex,
        Initializable,
        SelectiveContainer {
    /**
     * Default until setAlign is called; getAlign returns this stored value rather than asking the
     * parent layout.
     */
    private Alignment alignment = Alignment.TOP_LEFT;

    /**
     * reinitializeTable may swap this for a new instance, so always read the field instead of
     * holding an earlier reference.
     */
    protected InternalTable table;
    protected String id;
    protected String datasource;
    protected TableColumns columns;
    protected boolean rowsCount;
    /**
     * setActionsValue fills this list in place and getActions returns it directly, so callers
     * share the same list.
     */
    protected List<Action> actions = new ArrayList<>();
    protected InheritanceState inheritanceState;
    protected Map<String, InheritanceState> inheritanceMap = new HashMap<>();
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
    private String dataContainer;
    private String metaClass;

    /**
     * Named after the runtime class, so subclasses log under their own names.
     */
    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The table goes in through the overridden addComponent at index 0, and an expand ratio of 1
     * makes it take the space left by siblings such as a buttons panel.
     */
    public AbstractTable() {
        super();
        table = new InternalTable();
        addComponent(table);
        setExpandRatio(table, 1.0f);
    }

    @Override
    public void initialize(@Nullable Project project) {
        TableColumns newColumns = new TableColumns();

        TableColumn a = new TableColumn();
        a.setPropertyValue("id", "a");
        newColumns.getChildren().add(a);

        TableColumn b = new TableColumn();
        b.setPropertyValue("id", "b");
        newColumns.getChildren().add(b);

        setColumns(newColumns);
    }

    @Override
    public boolean canContain(Component component) {
        // Accepts only ButtonsPanel children; any other component is refused.
        return component instanceof ButtonsPanel;
    }

    @Override
    public void addComponent(Component component) {
        // Every one-argument add goes to index 0, so a child added later, such as a buttons panel,
        // sits above the table; calls that pass an index, as in reinitializeTable, bypass this.
        super.addComponent(component, 0);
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
        // Builds a new value from the current list on each call.
        return ActionsConverter.toActionsValue(actions);
    }

    public void setActionsValue(ActionsValue value) {
        // Rewrites the actions list in place using whatever module setModule stored at the time of
        // the call.
        ActionsConverter.toActions(value, actions, module);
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
        // Besides storing the designer flag, it applies the flag to the Vaadin component so the
        // canvas reflects it.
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
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    public TableColumns getColumns() {
        return columns;
    }

    /**
     * Its columns element in the designer's tree, or null when it has none.
     */
    @Nullable
    public com.telsaria.studio.ui.sd.layout.gui.impl.TableColumns getTableColumnsComponent() {
        // Looks only at direct children and returns the first match; this impl.TableColumns
        // component is a different type from the model TableColumns held in the columns field.
        for (Component component : this) {
            if (component instanceof com.telsaria.studio.ui.sd.layout.gui.impl.TableColumns) {
                return (com.telsaria.studio.ui.sd.layout.gui.impl.TableColumns) component;
            }
        }
        return null;
    }

    /**
     * The columns of its columns element, those of its column groups included.
     */
    public List<com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn> getAllColumns() {
        List<com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn> allColumns = new ArrayList<>();
        // Order follows the traversal of ModelHelper.acceptChildrenRecursively, and nodes of any
        // other class are skipped.
        ModelHelper.acceptChildrenRecursively(getTableColumnsComponent(), component -> {
            if (component instanceof com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn) {
                allColumns.add((com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn) component);
            }
        });
        return allColumns;
    }

    @Override
    public void setFixedInitialHeight() {
        // Goes through the overridden setHeight, so the inner table is then set to 100% of this
        // 100 px height.
        setHeight(100, Unit.PIXELS);
    }

    @Override
    public void setFixedInitialWidth() {
        setWidth(200, Unit.PIXELS);
    }

    @Override
    public void setWidth(float width, Unit widthUnit) {
        super.setWidth(width, widthUnit);
        // Guards calls that arrive before the constructor has assigned table, such as any made
        // while the superclass is being constructed.
        if (table == null) {
            return;
        }
        // With an undefined layout width the inner table is rebuilt instead of being given a
        // percentage width; otherwise it fills 100% of the layout width.
        if (Sizes.isWidthUndefined(this)) {
            reinitializeTable();
        } else {
            table.setWidth(100, Unit.PERCENTAGE);
        }
    }

    @Override
    public void setHeight(float height, Unit heightUnit) {
        super.setHeight(height, heightUnit);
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
     * The new table uses the old table itself as its container data source, since a Vaadin Table
     * is a Container, and copies the visible columns, headers and each visible column's width.
     */
    private void reinitializeTable() {
        InternalTable newTable = new InternalTable();
        newTable.setContainerDataSource(table);
        newTable.setVisibleColumns(table.getVisibleColumns());
        newTable.setColumnHeaders(table.getColumnHeaders());
        for (Object visibleColumn : table.getVisibleColumns()) {
            newTable.setColumnWidth(visibleColumn, table.getColumnWidth(visibleColumn));
        }

        int componentIndex = getComponentIndex(table);
        removeComponent(table);
        // The two-argument overload keeps the old position instead of going through the overridden
        // addComponent to index 0; the expand ratio is then restored.
        addComponent(newTable, componentIndex);
        setExpandRatio(newTable, 1.0f);
        table = newTable;
    }

    /**
     * Rebuilds the container on every call. Group columns come first, then plain columns, and a
     * repeated id keeps only its first entry. When there are no columns or they list nothing,
     * placeholder columns "a" and "b" are used.
     */
    public void setColumns(TableColumns columns) {
        this.columns = columns;

        // Example: a group with columns x and y plus top-level columns y and z give properties x,
        // y and z; each is a String whose default value is its own id, so every row shows the
        // column id in each cell.
        IndexedContainer container = new IndexedContainer();

        List<ValueModel> models = new ArrayList<>();
        if (columns != null) {
            TableGroup group = columns.getGroup();
            if (group != null) {
                addAllToList(models, group.getChildren());
            }
            addAllToList(models, columns.getColumns());
            if (!models.isEmpty()) {
                for (ValueModel model : models) {
                    String id = getColumnId(model);
                    container.addContainerProperty(id, String.class, id);
                }
            } else {
                container.addContainerProperty("a", String.class, "a");
                container.addContainerProperty("b", String.class, "b");
            }
        } else {
            container.addContainerProperty("a", String.class, "a");
            container.addContainerProperty("b", String.class, "b");
        }
        // Five placeholder rows with item ids "Item 0" to "Item 4".
        for (int i = 0; i < 5; i++) {
            container.addItem("Item " + i);
        }
        table.setContainerDataSource(container);
        // Clears link styling left from an earlier call before deciding whether to install a new
        // generator.
        table.setCellStyleGenerator(null);

        // Both a null model and a model that lists nothing fall back to columns "a" and "b", which
        // matches the placeholder properties added above.
        if (columns != null && !models.isEmpty()) {
            List<Object> visibleColumns = new ArrayList<>();
            List<String> headers = new ArrayList<>();
            List<String> columnLinks = new ArrayList<>();
            for (ValueModel model : models) {
                // The cast expects every collected model, group children included, to be a
                // TableColumn.
                processColumnElement((TableColumn) model, visibleColumns, headers, columnLinks);
            }

            table.setVisibleColumns(visibleColumns.toArray(new Object[visibleColumns.size()]));
            table.setColumnHeaders(headers.toArray(new String[headers.size()]));

            // The generator is installed only when some column has link set, and it keeps this
            // call's columnLinks list.
            if (!columnLinks.isEmpty()) {
                table.setCellStyleGenerator(new Table.CellStyleGenerator() {
                    @Override
                    public String getStyle(Table source, Object itemId, Object propertyId) {
                        // A null property id requests the style of the whole row
                        if (propertyId == null) {
                            return null;
                        }
                        if (columnLinks.contains(propertyId)) {
                            return "has-link";
                        }
                        return null;
                    }
                });
            }
        } else {
            table.setVisibleColumns("a", "b");
            table.setColumnHeaders("a", "b");
        }
    }

    /**
     * The same id serves de-duplication, container properties and visible columns, so an override
     * changes all three together.
     */
    protected String getColumnId(ValueModel model) {
        return model.getId();
    }

    /**
     * Appends each element whose id is not yet in list, comparing through getColumnId, so earlier
     * entries win; for example, list [x] and elements [x, y] give [x, y].
     */
    private void addAllToList(List<ValueModel> list, List<? extends ValueModel> elements) {
        for (ValueModel element : elements) {
            if (Iterables.indexOf(list, new Predicate<ValueModel>() {
                @Override
                public boolean apply(ValueModel input) {
                    return getColumnId(input).equals(getColumnId(element));
                }
            }) == -1) {
                list.add(element);
            }
        }
    }

    private void processColumnElement(TableColumn column, List<Object> visibleColumns, List<String> headers, List<String> columnLinks) {
        String id = getColumnId(column);

        // The width must be a whole number as text: "120" sets 120, while "120px" throws
        // NumberFormatException, is logged and leaves the width unchanged. The width is set even
        // for a column that ends up hidden.
        String widthStr = (String) column.getPropertyValue("width");
        if (!Strings.isNullOrEmpty(widthStr)) {
            try {
                table.setColumnWidth(id, Integer.valueOf(widthStr));
            } catch (NumberFormatException e) {
                log.warn(e.getMessage());
            }
        }

        String visibleStr = (String) column.getPropertyValue("visible");
        String collapsedStr = (String) column.getPropertyValue("collapsed");
        // A missing or empty visible counts as true, and otherwise only "true" in any case does.
        // collapsed is true only for "true". Only columns that are both visible and not collapsed
        // get a place and a header, which keeps headers aligned with visibleColumns.
        boolean visible = Strings.isNullOrEmpty(visibleStr) || Boolean.valueOf(visibleStr);
        boolean collapsed = Boolean.valueOf(collapsedStr);
        if (visible && !collapsed) {
            visibleColumns.add(id);
            headers.add(ModelHelper.attributeNameLocalized((String) column.getPropertyValue("caption"), id, getDataId(), this));
        }
        String align = (String) column.getPropertyValue("align");
        // Only exact upper-case LEFT, CENTER or RIGHT set an alignment; any other value, lower
        // case included, leaves that column's alignment as it was.
        if ("LEFT".equals(align)) {
            table.setColumnAlignment(id, Table.Align.LEFT);
        } else if ("CENTER".equals(align)) {
            table.setColumnAlignment(id, Table.Align.CENTER);
        } else if ("RIGHT".equals(align)) {
            table.setColumnAlignment(id, Table.Align.RIGHT);
        }

        String linkStr = (String) column.getPropertyValue("link");
        // Boolean.valueOf treats null as false, so a column without a link value is not styled as
        // a link.
        if (Boolean.valueOf(linkStr)) {
            columnLinks.add(id);
        }
    }

    @Override
    public String getComponentCaption() {
        return this.componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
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

    private Module module;
    private String css;
    private float boxExpandRatio;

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
        // The ratio reaches Vaadin only under an ordered layout; under any other parent it is only
        // stored.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    public String getMetaClass() {
        return metaClass;
    }

    public void setMetaClass(String metaClass) {
        this.metaClass = metaClass;
    }

    @Override
    public Alignment getAlign() {
        return alignment;
    }

    @Override
    public void setAlign(Alignment alignment) {
        this.alignment = alignment;
        // The value is stored, then applied to the component through ComponentHelper.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public String getClassQualifiedName() {
        // A fixed name; subclasses that do not override this report the same name.
        return "com.telsaria.cuba.gui.components.Table";
    }
}
