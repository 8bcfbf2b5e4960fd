/*
 * Lets the user pick database tables that no entity, join table or non-model provider already
 * maps. Loading runs on a background executor: loadTables shows a progress dialog, asks the
 * TableLoader for the tables, and hands the result back to the UI through app.accessSynchronously.
 * There, showTables keeps only unmapped tables and fills the BeanItemContainer behind the grid.
 * The grid reads that container through a GeneratedPropertyContainer that adds a dependent-tables
 * column. isUnmappedTable reads the data store given to setDataStore, and validate sorts copies of
 * the selected rows into the list that getSelectedTables returns.
 */
package com.telsaria.studio.ui.dbfirst.selecttables;

import com.google.common.collect.Collections2;
import com.telsaria.studio.common.Captions;
import com.telsaria.studio.common.ThreadUtils;
import com.telsaria.studio.common.model.AttributeInfo;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DataStoreUtils;
import com.telsaria.studio.common.model.EntityInfo;
import com.telsaria.studio.common.model.Metadata;
import com.telsaria.studio.common.model.TableMapping;
import com.telsaria.studio.common.model.mapping.JoinTable;
import com.telsaria.studio.common.model.nonmodel.NonModelProvider;
import com.telsaria.studio.common.model.nonmodel.NonModelTable;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.backend.dbfirst.TableLoader;
import com.telsaria.studio.backend.dbfirst.TableLoadResult;
import com.telsaria.studio.backend.ed.ddl.DdlUtils;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.ProgressDialog;
import com.telsaria.studio.ui.dbfirst.SelectionStep;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Grid.MultiSelectionModel;
import com.vaadin.ui.Grid.SelectionModel;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectTablesForMappingPanel extends VerticalLayout implements SelectionStep {

    private Logger logger = LoggerFactory.getLogger(SelectTablesForMappingPanel.class);

    private final Grid tableGrid;
    /**
     * Holds the rows shown in the grid; the grid sees them through a wrapping
     * GeneratedPropertyContainer, so rows added or removed here appear there. The field
     * initializer runs before the constructor body, so createTable can wrap it.
     */
    BeanItemContainer<TableMapping> tableContainer = new BeanItemContainer<>(TableMapping.class);

    private final Messages messages;

    private final TableLoader tableLoader;
    private final Metadata metadata;
    private final App app;

    /**
     * Replaced only when validate succeeds, so a failed validation leaves the previous list in
     * place.
     */
    private List<TableMapping> selectedTables = new ArrayList<>();

    boolean loaded;
    /**
     * Created only when more than one data store exists, so every use must check it for null.
     */
    @Nullable
    private TextField dataStoreField;
    private DataStore dataStore;
    private TextField schemaField;
    private StudioButton settingsButton;
    private StudioButton selectAllButton;

    private final ExecutorService executor;

    public SelectTablesForMappingPanel(Messages messages, TableLoader tableLoader, Metadata metadata, App app) {
        this.messages = messages;
        this.tableLoader = tableLoader;
        this.metadata = metadata;
        this.app = app;

        // Loads run on this executor rather than the request thread; shutdown stops it.
        executor = ThreadUtils.newExecutor("SelectTablesForMappingPanelExecutor");

        setSizeFull();
        setStyleName("light-bg");
        setMargin(true);
        setSpacing(true);

        // The select-all listener built here reads tableGrid only when clicked, so creating the
        // buttons before the grid is fine.
        addComponent(createTopButtonsPanel());

        tableGrid = createTable();
        addComponent(tableGrid);
        // Lets the grid take all height left over by the button row and the info row.
        setExpandRatio(tableGrid, 1);

        addComponent(createInfoRow());
    }

    private Component createInfoRow() {
        HorizontalLayout infoRow = new HorizontalLayout();
        infoRow.setSpacing(true);
        infoRow.setWidthUndefined();

        // A data store field is shown only when there is more than one data store to tell apart;
        // the schema field below is always shown.
        if(DataStoreUtils.getDataStores(metadata).size() > 1) {
            Label dataStoreLabel = new Label(messages.getMessage("SelectTablesForMappingPanel.dataStores"));
            dataStoreLabel.setWidthUndefined();
            infoRow.addComponent(dataStoreLabel);
            infoRow.setComponentAlignment(dataStoreLabel, Alignment.MIDDLE_LEFT);

            dataStoreField = new TextField();
            dataStoreField.setEnabled(false);
            dataStoreField.setWidth(280, Unit.PIXELS);
            infoRow.addComponent(dataStoreField);
        }
        Label schemaLabel = new Label(messages.getMessage("SelectTablesForMappingPanel.schemas"));
        schemaLabel.setWidthUndefined();
        infoRow.addComponent(schemaLabel);
        infoRow.setComponentAlignment(schemaLabel, Alignment.MIDDLE_LEFT);

        schemaField = new TextField();
        schemaField.setEnabled(false);
        // Shows an empty box instead of the text "null" when the data store has no schema value.
        schemaField.setNullRepresentation("");
        schemaField.setWidth(100, Unit.PIXELS);
        infoRow.addComponent(schemaField);

        return infoRow;
    }

    public void shutdown() {
        // shutdownNow tries to interrupt a running load and drops queued ones, so a load in
        // progress may end without filling the grid.
        executor.shutdownNow();
    }

    private Grid createTable() {
        Grid grid = new Grid();
        grid.setStyleName("select-tables-for-mapping");
        grid.setSizeFull();
        grid.setImmediate(true);
        grid.setSelectionMode(Grid.SelectionMode.MULTI);

        GeneratedPropertyContainer gpc = new GeneratedPropertyContainer(tableContainer);
        grid.setContainerDataSource(gpc);

        // Adds a computed column that has no bean property of its own, filled per row by
        // DependentTablesGenerator.
        gpc.addGeneratedProperty("dependentTables", new DependentTablesGenerator(this));
        grid.addSelectionListener(new TableSelectionListener(this, grid));

        grid.setColumns("table", "dependentTables");
        grid.getColumn("table").setHeaderCaption(messages.getMessage("SelectTablesForMappingPanel.table"));
        grid.getColumn("table").setExpandRatio(1);
        grid.getColumn("dependentTables").setHeaderCaption(messages.getMessage("SelectTablesForMappingPanel.dependentTables"));
        grid.getColumn("dependentTables").setExpandRatio(3);

        return grid;
    }

    Collection<TableMapping> toTableMappings(Collection<String> tables) {
        // Guava's transform gives a lazy view, so the function runs on each access and the
        // mappings it produces are not stored.
        return Collections2.transform(tables, new TableNameToMappingFunction(this));
    }

    /**
     * Returns the rows that depend on the given table, meaning rows whose dependent-table names
     * contain its name exactly (case-sensitive), in container order. An empty list means no
     * current row refers to it.
     */
    List<TableMapping> findDependentTables(TableMapping tableMapping) {
        List<TableMapping> dependentTables = new ArrayList<>();
        for (TableMapping tb : tableContainer.getItemIds()) {
            if (tb.getDependentTables().contains(tableMapping.getTable())) {
                dependentTables.add(tb);
            }
        }
        return dependentTables;
    }

    /**
     * Returns the first row whose name equals tableName exactly, or null when no row matches, for
     * example a table that showTables filtered out as already mapped.
     */
    @Nullable
    TableMapping findTableMapping(String tableName) {
        for (TableMapping mapping : tableContainer.getItemIds()) {
            if (mapping.getTable().equals(tableName)) {
                return mapping;
            }
        }

        return null;
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    private Component createTopButtonsPanel() {
        CssLayout layout = new CssLayout();
        layout.setHeightUndefined();

        HorizontalLayout buttonsRightPanel = new HorizontalLayout();
        buttonsRightPanel.addStyleName("select-buttons-right-panel");
        buttonsRightPanel.setSpacing(true);
        layout.addComponent(buttonsRightPanel);

        settingsButton = new StudioButton(messages.getMessage("SelectTablesForMappingPanel.settings"));
        // The intersection cast makes the lambda Serializable, as Vaadin components and their
        // listeners may be serialized with the session.
        settingsButton.addClickListener((Button.ClickListener & Serializable) event -> openSettingsDialog());
        buttonsRightPanel.addComponent(settingsButton);

        Button showTablesButton = new StudioButton(messages.getMessage("SelectTablesForMappingPanel.showTables"));
        showTablesButton.addClickListener(new ShowTablesListener(this));
        buttonsRightPanel.addComponent(showTablesButton);

        selectAllButton = new StudioButton(FontAwesome.CHECK_SQUARE_O);
        selectAllButton.setCaption(messages.getMessage("SelectTablesForMappingPanel.selectAll"));
        selectAllButton.addClickListener((Button.ClickListener & Serializable) event -> {
            SelectionModel selectionModel = tableGrid.getSelectionModel();
            // Select-all applies only to multi-selection; in any other mode the click does
            // nothing.
            if (!(selectionModel instanceof MultiSelectionModel)) {
                return;
            }
            // The icon doubles as the button's state: the checked-square icon means the next click
            // selects every row, and the empty square means it deselects them. After select-all
            // the icon flips to the empty square.
            if (selectAllButton.getIcon() == FontAwesome.CHECK_SQUARE_O) {
                ((MultiSelectionModel) selectionModel).select(tableContainer.getItemIds());
                updateSelectAllButton(false);
            } else {
                ((MultiSelectionModel) selectionModel).deselect(tableContainer.getItemIds());
                updateSelectAllButton(true);
            }
        });
        buttonsRightPanel.addComponent(selectAllButton);

        HorizontalLayout filterPanel = new HorizontalLayout();
        filterPanel.setSpacing(true);
        layout.addComponent(filterPanel);

        Label filterLabel = new Label(messages.getMessage("SelectTablesForMappingPanel.tableNameFilter"));
        filterLabel.setWidthUndefined();
        filterPanel.addComponent(filterLabel);
        filterPanel.setComponentAlignment(filterLabel, Alignment.MIDDLE_LEFT);

        TextField filterField = new TextField();
        filterField.setWidth(100, Unit.PIXELS);
        filterField.addValueChangeListener(new TableFilterListener(this));
        filterPanel.addComponent(filterField);

        return layout;
    }

    /**
     * Passing true restores the select-all caption and checked icon; false switches to
     * deselect-all with the empty square.
     */
    private void updateSelectAllButton(boolean select) {
        selectAllButton.setCaption(select ? messages.getMessage("SelectTablesForMappingPanel.selectAll") :
                messages.getMessage("SelectTablesForMappingPanel.deselectAll"));
        selectAllButton.setIcon(select ? FontAwesome.CHECK_SQUARE_O : FontAwesome.SQUARE_O);
    }

    private void openSettingsDialog() {
        SettingsDialog settingsDialog = new SettingsDialog(app, tableLoader.getSettings());
        // After the dialog applies the settings, tables load again with the flag it passes, and
        // the settings button style is updated to match the new settings.
        settingsDialog.setApplyHandler(reload -> {
            loadTables(reload);
            updateSettingsButtonStyle();
            return true;
        });

        app.showDialog(settingsDialog);
    }

    @Override
    public boolean validate() {
        // Requires at least one selected row and shows a notification otherwise.
        if (tableGrid.getSelectedRows().isEmpty()) {
            app.showNotification(messages.getMessage("SelectTablesForMappingPanel.selectedEntitiesIsEmpty"));
            return false;
        }

        // Sorting works on new TableMapping objects filled by copyFrom rather than on the grid's
        // own row beans.
        List<TableMapping> defaultSortedTables = copySelectedTables();
        Collections.emptyList();

        List<TableMapping> sortedTables;
        try {
            sortedTables = tableLoader.sortTables(defaultSortedTables);
        } catch (SQLException e) {
            app.showError("SQLException", e.getMessage());

            return false;
        } catch (Validator.InvalidValueException e) {
            app.showError("Validation Error", e.getMessage());

            return false;
        }

        selectedTables = sortedTables;

        return true;
    }

    @Override
    public void refresh() {
        updateSettingsButtonStyle();
    }

    /**
     * Marks the settings button with a style while the loader has non-empty settings, and removes
     * it when the settings are null or empty.
     */
    private void updateSettingsButtonStyle() {
        if (settingsButton != null) {
            boolean styleNotApplied = tableLoader.getSettings() == null || tableLoader.getSettings().isEmpty();
            if (styleNotApplied) {
                settingsButton.removeStyleName("studio-inherited-color");
            } else {
                settingsButton.addStyleName("studio-inherited-color");
            }
        }
    }

    public List<TableMapping> getSelectedTables() {
        return selectedTables;
    }

    /**
     * Items in the selection that are not TableMapping are skipped, so the list may be shorter
     * than the selection.
     */
    public List<TableMapping> copySelectedTables() {
        List<TableMapping> defaultSorted = new ArrayList<>();

        for (Object item : tableGrid.getSelectedRows()) {
            if (item instanceof TableMapping) {
                defaultSorted.add(new TableMapping().copyFrom((TableMapping) item));
            }
        }

        return defaultSorted;
    }

    /**
     * The field shows the store's toString text; the loader receives the same store, so later
     * loads read from it.
     */
    public void setDataStore(@Nonnull DataStore dataStore) {
        this.dataStore = dataStore;
        if (dataStoreField != null) {
            dataStoreField.setValue(dataStore.toString());
        }
        // A null from getSchemas shows as empty because of the field's null representation.
        schemaField.setValue(DdlUtils.getSchemas(dataStore.getDbProperties()));

        tableLoader.setDataStore(dataStore);
    }

    /**
     * Returns at once; the load runs on the executor and every UI change is made inside
     * app.accessSynchronously, because Vaadin components must not be touched from the background
     * thread without the session lock.
     */
    void loadTables(boolean reload) {
        ProgressDialog progressDialog = app.createProgressDialog("", null);
        progressDialog.setWidth(300, Unit.PIXELS);
        progressDialog.setCancelable(false);
        // Not cancelable, so the dialog stays until the finally block below closes it.
        progressDialog.start();

        executor.submit(() -> {
            try {
                TableLoadResult loadResult = tableLoader.loadTables(reload);
                if (loadResult.isSlow()) {
                    // loading took long: offer to show the tables without dependencies or to reload
                    long millis = loadResult.getLoadingTime();
                    // The duration is split into whole units. For example, 3,725,000 ms gives h =
                    // 1, then m = 2 from the 125,000 ms left, then s = 5, formatted as "1 h 2 min
                    // 5 sec".
                    long h = TimeUnit.MILLISECONDS.toHours(millis);
                    long m = TimeUnit.MILLISECONDS.toMinutes(millis - TimeUnit.HOURS.toMillis(h));
                    long s = TimeUnit.MILLISECONDS.toSeconds(millis - TimeUnit.HOURS.toMillis(h) - TimeUnit.MINUTES.toMillis(m));

                    String time = String.format("%d h %d min %d sec", h, m, s);
                    app.accessSynchronously(() -> app.showOptionDialog(messages.getMessage("SelectTablesForMappingPanel.slowLoadingTablesTitle"),
                            messages.formatMessage("SelectTablesForMappingPanel.slowLoadingTablesMsg", new Object[]{time}),
                            new String[]{messages.getMessage(Captions.SKIP), messages.getMessage(Captions.RELOAD)},
                            buttonIndex -> {
                                // Skip (index 0) clears each table's dependent tables before
                                // showing them, so the dependent-tables column comes up empty.
                                // Reload (index 1) starts a new load with reload set to true.
                                if (buttonIndex == 0) {
                                    loadResult.getTables()
                                            .forEach(table -> table.getDependentTables().clear());

                                    showTables(loadResult.getTables());
                                } else if (buttonIndex == 1) {
                                    loadTables(true);
                                }
                            }));
                } else {
                    // A load that was not slow is shown directly, with its dependencies kept.
                    app.accessSynchronously(() -> showTables(loadResult.getTables()));
                }
            } catch (SQLException e) {
                logger.error("SQLException", e);
                // The stack trace is logged, while the user sees only the exception message.
                app.accessSynchronously(() -> app.showError("SQLException", e.getMessage()));
            } finally {
                // Runs on every outcome, including the slow case where the option dialog is still
                // open, so the progress dialog never stays open.
                app.accessSynchronously(() -> {
                    progressDialog.stop();
                    progressDialog.close();
                });
            }
        });
    }

    /**
     * Replaces the rows with the unmapped tables.
     */
    private void showTables(List<TableMapping> tableMappings) {
        // Previous rows are cleared first, so each load replaces the list instead of adding to it.
        tableContainer.removeAllItems();
        for (TableMapping tableMapping : tableMappings) {
            if (isUnmappedTable(tableMapping.getTable())) {
                tableContainer.addItem(tableMapping);
            }
        }
        // Selection is reset because the rows it referred to were removed, and the select-all
        // button is set back to its select state to match.
        tableGrid.getSelectionModel().reset();
        // Sorts rows by table name on each load.
        tableGrid.sort("table");

        tableGrid.addStyleName("show-tables-mode");
        updateSelectAllButton(true);
    }

    private boolean isUnmappedTable(String table) {
        // A blank name counts as mapped, so such a table never shows as a row.
        if (StringUtils.isBlank(table)) {
            return false;
        }

        // A table counts as mapped if it matches, ignoring case, an entity table of this data
        // store or the join table of any attribute of those entities.
        for (EntityInfo entityInfo : metadata.getEntities(dataStore)) {
            if(table.equalsIgnoreCase(entityInfo.getTable())) {
                return false;
            }
            for (AttributeInfo attributeInfo : entityInfo.getAttributes()) {
                JoinTable joinTable = attributeInfo.getJoinTable();
                if (joinTable != null && table.equalsIgnoreCase(joinTable.getName())) {
                    return false;
                }
            }
        }

        for(NonModelProvider nonModelProvider : metadata.getNonModelProviders()) {

            // Non-model table names are checked against the lowercased name, so the match holds
            // only for lowercase entries.
            if (nonModelProvider.getNonModelTables().contains(table.toLowerCase())) {
                return false;
            }

            String nonModelPrefixTable = nonModelProvider.getNonModelPrefixTable();
            // Prefix match ignores case: with a prefix of "sys_", a table named "SYS_USER"
            // lowercases to "sys_user", which starts with it, so the table is excluded.
            if (nonModelPrefixTable != null && table.toLowerCase().startsWith(nonModelPrefixTable.toLowerCase())) {
                return false;
            }


            // Also excludes tables the provider lists for the current data store's name, compared
            // ignoring case.
            for (NonModelTable nonModelTable : nonModelProvider.getTablesForStore(dataStore.getName())) {
                if(table.equalsIgnoreCase(nonModelTable.getTable())) {
                    return false;
                }
            }
        }
        // Reached only when no entity, join table or non-model provider check matched the name.
        return true;
    }

}
