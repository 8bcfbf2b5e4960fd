/*
 * Wizard step that lists the tables being mapped to entities and lets the user edit, remap or
 * remove them. setTables supplies the list, and reload fills the BeanItemContainer from it while
 * leaving embeddable tables out. The generated name and status columns, the style generator and
 * the selection listener all read each row. Double-clicks and the edit button open a
 * TableMappingEditor whose close is handled by an EntityCloseListener. getMappableTables returns
 * the usable tables with the embeddables appended.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.CommonUtils;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.TableInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TableStatus;
import com.telsaria.studio.backend.dbfirst.SchemaImporter;
import com.telsaria.studio.backend.entity.mapping.ColumnMapper;
import com.telsaria.studio.backend.entity.mapping.ColumnMapperFactory;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.CloseListener;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.generatemodel.MappingStep;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class MappingPanel extends VerticalLayout implements MappingStep {

    final Messages messages;

    final Table mappingTable;

    /**
     * Full list including embeddables; it is null until setTables runs, so setTables must come
     * before reload, findByTable, removeSelected, remap or getMappableTables.
     */
    private List<TableInfo> tables; //entites to be mapped

    /**
     * Holds only the rows shown, which reload fills with the non-embeddable tables.
     */
    private BeanItemContainer<TableInfo> container = new BeanItemContainer<>(TableInfo.class);
    private Project project;
    private App app;
    private final SchemaImporter mappingService;
    private final ColumnMapper columnMapper;

    Button editButton;
    Button refreshButton;
    StudioButton removeButton;

    public MappingPanel(Messages messages, Project current,
                        App app,
                        ColumnMapperFactory columnMapperFactory, SchemaImporter mappingService) {
        this.messages = messages;
        this.project = current;
        this.app = app;
        this.mappingService = mappingService;

        // One column mapper per panel, chosen from the mapping service's database type and passed
        // to every TableMappingEditor.
        this.columnMapper = columnMapperFactory.create(mappingService.getDatabaseType());

        setSizeFull();
        setMargin(true);
        setSpacing(true);

        mappingTable = createTable();
        addComponent(mappingTable);
        // An expand ratio of 1 lets the table take the space left above the button row.
        setExpandRatio(mappingTable, 1);

        addComponent(createButtons());
    }

    /**
     * Linear search by exact, case-sensitive table name; it returns null when nothing matches,
     * which NameColumnGenerator prints as ?.
     */
    @Nullable
    TableInfo findByTable(String targetTable) {
        for (TableInfo table : tables) {
            if (targetTable.equals(table.getTable()))
                return table;
        }
        return null;
    }

    private Table createTable() {
        Table table = new Table();
        table.setSizeFull();
        // Immediate mode sends selection changes to the server at once, so the listeners run as
        // rows are clicked.
        table.setImmediate(true);

        table.setContainerDataSource(container);

        table.addGeneratedColumn("name", new NameColumnGenerator(this));
        table.addGeneratedColumn("status", new StatusColumnGenerator(this));
        table.setCellStyleGenerator(new StatusStyleGenerator(this));

        // The table column comes from the bean property; name and status are generated columns.
        table.setVisibleColumns("table", "name", "status");
        table.setColumnHeaders(
                messages.getMessage("SelectTablesForMappingPanel.table"),
                messages.getMessage("MappingPanel.entity"),
                messages.getMessage("MappingPanel.status")
        );

        table.addValueChangeListener(new SelectionChangeListener(this));
        // The intersection cast makes the lambda Serializable, since Vaadin components are
        // serialized with the session.
        table.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
            if (itemClickEvent.isDoubleClick() && itemClickEvent.getItem() instanceof BeanItem) {
                Object bean = ((BeanItem) itemClickEvent.getItem()).getBean();
                if (!(bean instanceof TableInfo))
                    return;

                TableInfo selectedItem = (TableInfo) bean;
                // Rows with errors or with TableStatus.b are not opened on double-click.
                if (!selectedItem.hasErrors()
                        && !selectedItem.getStatus().contains(TableStatus.b)) {
                    openMappingEditor(selectedItem);
                }
            }
        });

        return table;
    }

    private Component createButtons() {
        HorizontalLayout hbox = new HorizontalLayout();
        hbox.setSpacing(true);

        refreshButton = new StudioButton(messages.getMessage("MappingPanel.refreshMapping"));
        refreshButton.addClickListener(new RefreshClickListener(this));
        // All three buttons start disabled.
        refreshButton.setEnabled(false);
        hbox.addComponent(refreshButton);

        editButton = new StudioButton(messages.getMessage("MappingPanel.editMapping"));
        editButton.setEnabled(false);
        editButton.addClickListener(new EditClickListener(this));
        hbox.addComponent(editButton);

        removeButton = new StudioButton(messages.getMessage("MappingPanel.removeMapping"));
        removeButton.setEnabled(false);
        removeButton.addClickListener(new RemoveClickListener(this));
        hbox.addComponent(removeButton);

        return hbox;
    }

    protected void openMappingEditor(TableInfo table) {
        TableMappingEditor mappingEditor = new TableMappingEditor(table, messages, project,
                app, columnMapper);
        // The close listener receives this panel and the edited table.
        mappingEditor.addCloseListener(new EntityCloseListener(this, table));
        app.showWindow(mappingEditor);
    }

    /**
     * Refuses removal while other listed tables depend on the selection, appending their names to
     * the message; otherwise drops the table from both the container and the backing list, so a
     * later reload does not bring it back.
     */
    final void removeSelected() {
        TableInfo selected = (TableInfo) mappingTable.getValue();
        if (selected != null) {
            List<String> dependent = findDependentTables(selected);
            if (!dependent.isEmpty()) {
                String msg = messages.getMessage("MappingPanel.cannotRemoveEntity");
                msg += CommonUtils.join(dependent, item -> ObjectUtils.toString(item, ""), false);
                app.showConfirmDialog(msg, (CloseListener) null);
                return;
            }

            container.removeItem(selected);
            tables.remove(selected);
            // Clearing the selection fires the table's value change listener with null.
            mappingTable.setValue(null);
        }
    }

    /**
     * Matches dependent table names case-insensitively against the rows now in the container,
     * skipping null names, and returns them as spelled in getDependentTables. Example: dependents
     * [orders, null, items] with rows ORDERS and CUSTOMERS return [orders].
     */
    private List<String> findDependentTables(TableInfo selected) {
        if (selected.getDependentTables().isEmpty())
            return Collections.emptyList();

        List<String> dependent = new ArrayList<>();
        // Rows with a null table name become empty strings so that toUpperCase cannot fail.
        List<String> tables = container.getItemIds().stream()
                .map(t -> StringUtils.defaultString(t.getTable()).toUpperCase())
                .collect(Collectors.toList());

        for (String table : selected.getDependentTables()) {
            if (table == null)
                continue;

            if (tables.contains(table.toUpperCase())) {
                dependent.add(table);
            }
        }
        return dependent;
    }

    /**
     * Resets the selected table's mapping and maps it again, treating every other table (matched
     * by table name) as already persistent; on success the rows are reloaded and the same table is
     * reselected.
     */
    final void remap() {
        TableInfo selected = (TableInfo) mappingTable.getValue();
        if (selected != null) {
            List<TableInfo> persistentTables = new ArrayList<>();
            for (TableInfo tableInfo : tables) {
                if (!Objects.equals(tableInfo.getTable(), selected.getTable())) {
                    persistentTables.add(tableInfo);
                }
            }

            mappingService.resetMapping(selected);
            try {
                mappingService.mapTables(Collections.singletonList(selected), persistentTables, new ArrayList<TableInfo>());
                // reload clears the selection, which is why setValue follows it.
                reload();
                mappingTable.setValue(selected);
                app.showTrayMessage(messages.getMessage("MappingPanel.remappingSuc"));
            } catch (SQLException e) {
                app.showTrayMessageWithDescription("SQLException", e.getMessage());
            }
        }
    }

    @Override
    public boolean isValid() {
        // Always reports valid; this step imposes no check of its own.
        return true;
    }

    public void reloadAndSelect(TableInfo tableInfo) {
        reload();
        mappingTable.setValue(tableInfo);
    }

    @Override
    public void reload() {
        container.removeAllItems();

        // Embeddable tables are kept out of the visible rows but stay in tables for
        // getMappableTables.
        for (TableInfo table : tables) {
            if (!table.isEmbeddable()) {
                container.addBean(table);
            }
        }

        // Leaves no row selected after every reload.
        mappingTable.setValue(null);
    }

    public void setTables(List<TableInfo> tables) {
        this.tables = tables;
    }

    /**
     * Returns the shown rows that have no errors and no TableStatus.b, followed by each embeddable
     * table from the full list not already in the result.
     */
    public List<TableInfo> getMappableTables() {
        List<TableInfo> result = new ArrayList<>();
        for (TableInfo table : container.getItemIds()) {
            if (!table.hasErrors()
                    && !table.getStatus().contains(TableStatus.b)) {
                result.add(table);
            }
        }

        for (TableInfo embeddedTable : tables) {
            if (embeddedTable.isEmbeddable()
                    && !result.contains(embeddedTable)) {
                result.add(embeddedTable);
            }
        }

        return result;
    }
}
