/*
 * Tab panel listing database tables for mapping, with Remap, Edit and Remove buttons below the
 * list. The full list given to setTables is the source of truth, and refresh() copies its
 * non-embeddable entries into the bean container the table displays. Selection drives the buttons
 * through TableSelectionListener, a double click opens the mapping editor, and the column and
 * style generators read back into this panel. setTables must be called before refresh, remap,
 * removal, lookup or getMappableTables, because each of them uses that list.
 */
package com.telsaria.studio.ui.mapping.column;

import com.telsaria.studio.backend.mapping.ProjectRepository;
import com.telsaria.studio.backend.entity.db.BatchWriter;
import com.telsaria.studio.backend.entity.db.DbMapper;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.DbTable;
import com.telsaria.studio.common.model.MappingStatus;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.mapping.Tab;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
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

public class MappingPanel extends VerticalLayout implements Tab {

    /**
     * Also read by StatusColumnGenerator to build status texts.
     */
    final Messages messages;
    final Table table;
    /**
     * Full table list, including embeddable tables that are never shown as rows; it is null until
     * setTables is called.
     */
    private List<DbTable> tables;
    /**
     * Rows currently displayed; refresh rebuilds it from tables, while removeSelected removes from
     * both.
     */
    private BeanItemContainer<DbTable> tableContainer = new BeanItemContainer<DbTable>(DbTable.class);
    Button editButton;
    private Project mappingModel;
    private App app;

    /**
     * Created once per panel from the repository's database and handed to every editor opened
     * here.
     */
    private final DbMapper dbMapper;
    Button refreshButton;
    private final ProjectRepository mappingService;
    StudioButton removeButton;

    public MappingPanel(Messages messages, Project mappingModel, App app, BatchWriter batchWriter,
                        ProjectRepository mappingService) {
        this.messages = messages;
        this.mappingModel = mappingModel;
        this.app = app;
        this.mappingService = mappingService;
        this.dbMapper = batchWriter.createDbMapper(mappingService.getDatabase());
        setSizeFull();
        setMargin(true);
        setSpacing(true);

        table = createTable();
        addComponent(table);
        // An expand ratio of 1 gives the table all spare height and leaves the buttons at their
        // natural size below it.
        setExpandRatio(table, 1f);

        addComponent(createButtons());
    }

    /**
     * Linear search of the full list, embeddable tables included, by exact table name; returns
     * null when nothing matches. tableName must not be null, because equals is called on it.
     */
    @Nullable
    DbTable findByTable(String tableName) {
        for (DbTable dbTable : tables) {
            if (tableName.equals(dbTable.getTable())) {
                return dbTable;
            }
        }
        return null;
    }

    private Table createTable() {
        Table entityTable = new Table();
        entityTable.setSizeFull();
        entityTable.setImmediate(true);
        entityTable.setContainerDataSource(tableContainer);
        // The generated name and status columns and the style generator all receive this panel;
        // only table, name and status are visible, in that order.
        entityTable.addGeneratedColumn("name", new NameColumnGenerator(this));
        entityTable.addGeneratedColumn("status", new StatusColumnGenerator(this));
        entityTable.setCellStyleGenerator(new StatusStyleGenerator(this));
        entityTable.setVisibleColumns("table", "name", "status");
        entityTable.setColumnHeaders(messages.getMessage("SelectTablesForMappingPanel.table"),
                messages.getMessage("MappingPanel.entity"),
                messages.getMessage("MappingPanel.status"));

        entityTable.addValueChangeListener(new TableSelectionListener(this));
        // The method reference is cast to an intersection with Serializable so the listener can be
        // serialized with the Vaadin session.
        entityTable.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) this::onItemClick);

        return entityTable;
    }

    /**
     * All three buttons start disabled until a row is selected.
     */
    private Component createButtons() {
        HorizontalLayout buttons = new HorizontalLayout();
        buttons.setSpacing(true);

        refreshButton = new StudioButton(messages.getMessage("MappingPanel.refreshMapping"));
        refreshButton.addClickListener(new RemapClickListener(this));
        refreshButton.setEnabled(false);
        buttons.addComponent(refreshButton);

        editButton = new StudioButton(messages.getMessage("MappingPanel.editMapping"));
        editButton.setEnabled(false);
        editButton.addClickListener(new EditMappingClickListener(this));
        buttons.addComponent(editButton);

        removeButton = new StudioButton(messages.getMessage("MappingPanel.removeMapping"));
        removeButton.setEnabled(false);
        removeButton.addClickListener(new RemoveClickListener(this));
        buttons.addComponent(removeButton);

        return buttons;
    }

    /**
     * Opens a table mapping editor and registers a MappingEditorCloseListener for this panel and
     * the given table.
     */
    protected void openEditor(DbTable dbTable) {
        TableMappingEditor editor = new TableMappingEditor(dbTable, messages, mappingModel, app, dbMapper);
        editor.addCloseListener(new MappingEditorCloseListener(this, dbTable));
        app.showWindow(editor);
    }

    /**
     * Removes the selected table from both the container and the full list, unless tables still
     * shown depend on it. In that case a warning lists them and nothing changes. Clearing the
     * selection afterwards fires TableSelectionListener, which disables the buttons.
     */
    final void removeSelected() {
        DbTable dbTable = (DbTable) table.getValue();
        if (dbTable != null) {
            List<String> dependentTables = findDependentTables(dbTable);
            if (!dependentTables.isEmpty()) {
                String s = messages.getMessage("MappingPanel.cannotRemoveEntity");
                s += MessageKeys.join(dependentTables,
                        item -> ObjectUtils.toString(item, ""), false);
                app.showWarning(s, (ConfirmListener) null);
                return;
            }
            tableContainer.removeItem(dbTable);
            tables.remove(dbTable);
            table.setValue(null);
        }
    }

    /**
     * Returns the dependent table names that are still rows in the container, compared
     * case-insensitively; null names and names not shown are skipped. For example, dependents
     * [ORDERS, items] against rows ORDERS and ITEMS yield both, while a dependent removed earlier
     * no longer blocks removal.
     */
    private List<String> findDependentTables(DbTable dbTable) {
        // The early exit avoids building the upper-cased row names when there is nothing to check.
        if (dbTable.getDependentTables().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> foundTables = new ArrayList<>();
        List<String> nonRemovedTables = tableContainer.getItemIds()
                .stream()
                .map(tableItem -> StringUtils.defaultString(tableItem.getTable()).toUpperCase())
                .collect(Collectors.toList());
        for (String dependentTable : dbTable.getDependentTables()) {
            if (dependentTable == null || !nonRemovedTables.contains(dependentTable.toUpperCase())) {
                continue;
            }
            foundTables.add(dependentTable);
        }
        return foundTables;
    }

    /**
     * Clears the selected table's mapping and remaps it against every other table in the full
     * list, embeddable ones included, then rebuilds the rows and reselects it. An SQLException
     * from remapping is shown as an error.
     */
    final void remap() {
        DbTable dbTable = (DbTable) table.getValue();
        if (dbTable != null) {
            List<DbTable> otherTables = new ArrayList<>();
            //remove selected
            for (DbTable d : tables) {
                // Objects.equals also handles null names; tables are excluded by name rather than
                // identity, so every entry sharing the selected name is left out.
                if (!Objects.equals(d.getTable(), dbTable.getTable()))
                    otherTables.add(d);
            }
            //clear selected table mapping
            mappingService.clearMapping(dbTable);
            try {
                mappingService.remapTables(Collections.singletonList(dbTable), otherTables, new ArrayList<>());
                // refresh clears the selection, so the table is selected again afterwards.
                refresh();
                table.setValue(dbTable);

                app.showInfo(messages.getMessage("MappingPanel.remappingSuc"));

            } catch (SQLException e) {
                app.showError("SQLException", e.getMessage());
            }
        }
    }

    @Override
    public boolean canClose() {
        // The panel never blocks closing.
        return true;
    }

    public void selectTable(DbTable dbTable) {
        // The rows are rebuilt first because refresh clears the selection; the given table is then
        // selected.
        refresh();
        table.setValue(dbTable);
    }

    @Override
    public void refresh() {
        // Rebuilds rows from the full list without embeddable tables and clears the selection,
        // which disables the buttons through TableSelectionListener.
        tableContainer.removeAllItems();
        for (DbTable t : tables) {
            if (!t.isEmbeddable()) {
                tableContainer.addBean(t);
            }
        }
        table.setValue(null);
    }

    public void setTables(List<DbTable> tables) {
        this.tables = tables;
    }

    /**
     * Returns shown tables that have no errors and no LINK status, followed by the embeddable
     * tables from the full list. The contains check skips tables already taken, and the order is
     * container order, then list order.
     */
    public List<DbTable> getMappableTables() {
        List<DbTable> result = new ArrayList<>();
        for (DbTable table : tableContainer.getItemIds()) {
            if (table.hasErrors() || table.getStatus().contains(MappingStatus.LINK)) {
                continue;
            }
            result.add(table);
        }

        for (DbTable table : tables) {
            if (table.isEmbeddable() && !result.contains(table)) {
                result.add(table);
            }
        }
        return result;
    }

    private void onItemClick(ItemClickEvent event) {
        // Only a double click on a table without errors and without LINK status opens the editor,
        // the same condition under which Edit is enabled.
        if (event.isDoubleClick() && event.getItem() instanceof BeanItem) {
            Object entity = ((BeanItem) event.getItem()).getBean();
            if (entity instanceof DbTable) {
                DbTable e = (DbTable) entity;
                if (!(e.hasErrors() || e.getStatus().contains(MappingStatus.LINK))) {
                    openEditor(e);
                }
            }
        }
    }
}
