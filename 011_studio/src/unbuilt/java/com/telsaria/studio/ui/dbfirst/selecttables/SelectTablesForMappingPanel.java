/*
 * Lets the user pick database tables to map to entities. A button row opens mapping settings,
 * loads tables and toggles select-all, and it also holds a table name filter field. A multi-select
 * grid shows each table with its dependent tables, and a footer shows the current data store and
 * schema. ShowTablesClickListener loads tables on the single-thread executor and fills
 * tableContainer with only the tables that isTableAvailable accepts. TableSelectionListener
 * cascades selection changes using findTable and findDependentTables, and validateSelection copies
 * the selected rows, filters them through the connection provider and keeps the result for
 * getSelectedTables.
 */
package com.telsaria.studio.ui.dbfirst.selecttables;

import com.google.common.collect.Collections2;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.db.DbConnectionProvider;
import com.telsaria.studio.backend.tools.dbcheck.DbChecker;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DataStore2;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.NonModelTable;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.generatemodel.PageView;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectTablesForMappingPanel extends VerticalLayout implements PageView {

    Logger log = LoggerFactory.getLogger(SelectTablesForMappingPanel.class);

    final Grid tableGrid;
    /**
     * Backs the grid with Entity beans. The grid sees it wrapped in a GeneratedPropertyContainer
     * that adds the dependentTables column, and the lookup helpers here scan its items.
     */
    BeanItemContainer<Entity> tableContainer = new BeanItemContainer<>(Entity.class);

    private final Messages messages;
    final DbConnectionProvider tableService;
    private final Project project;
    final App app;

    /**
     * Replaced only by a successful validateSelection; until then it is an empty list.
     */
    private List<Entity> selectedTables = new ArrayList<>();

    /**
     * When true, TableSelectionListener ignores selection changes, so no dependent tables are
     * cascaded.
     */
    boolean suppressSelectionEvents;
    /**
     * Created only when the project has more than one data store, so it stays null otherwise.
     */
    @Nullable
    private TextField databaseField;
    /**
     * Set by setSource and used by isTableAvailable to limit the mapped models and non-model
     * tables to that store.
     */
    private DataStore currentSource;
    private TextField schemaField;

    private StudioButton settingsButton;
    private StudioButton selectAllButton;

    /**
     * Has one worker thread, so table loads run one at a time in the order they are submitted.
     */
    final ExecutorService executor;

    public SelectTablesForMappingPanel(Messages messages, DbConnectionProvider tableService, Project project, App app) {
        this.messages = messages;
        this.tableService = tableService;
        this.project = project;
        this.app = app;

        executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                .setNameFormat("SelectTablesForMappingPanelExecutor")
                .build());

        setSizeFull();
        setStyleName("light-bg");
        setMargin(true);
        setSpacing(true);

        // Components stack from top to bottom as buttons, grid and source info, and the grid's
        // expand ratio gives it all the spare height.
        addComponent(createTopButtonsPanel());

        tableGrid = createTableGrid();
        addComponent(tableGrid);
        setExpandRatio(tableGrid, 1f);

        addComponent(createSourceInfoPanel());
    }

    private Component createSourceInfoPanel() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);
        layout.setWidthUndefined();

        // With a single data store the database label and field are left out entirely.
        if (DataStore2.getDataStores(project).size() > 1) {
            Label databaseLabel = new Label(messages.getMessage("SelectTablesForMappingPanel.dataStores"));
            databaseLabel.setWidthUndefined();
            layout.addComponent(databaseLabel);
            layout.setComponentAlignment(databaseLabel, Alignment.MIDDLE_LEFT);

            databaseField = new TextField();
            // Both footer fields are disabled and only display what setSource writes into them.
            databaseField.setEnabled(false);
            databaseField.setWidth(280, Unit.PIXELS);
            layout.addComponent(databaseField);
        }

        Label schemaLabel = new Label(messages.getMessage("SelectTablesForMappingPanel.schemas"));
        schemaLabel.setWidthUndefined();
        layout.addComponent(schemaLabel);
        layout.setComponentAlignment(schemaLabel, Alignment.MIDDLE_LEFT);

        schemaField = new TextField();
        schemaField.setEnabled(false);
        // A null schema shows as an empty field instead of the text null.
        schemaField.setNullRepresentation("");
        schemaField.setWidth(100, Unit.PIXELS);
        layout.addComponent(schemaField);

        return layout;
    }

    public void shutdown() {
        // shutdownNow discards queued loads and tries to interrupt a running one; the executor
        // accepts no new tasks after this.
        executor.shutdownNow();
    }

    private Grid createTableGrid() {
        Grid grid = new Grid();
        grid.setStyleName("select-tables-for-mapping");
        grid.setSizeFull();
        grid.setImmediate(true);
        grid.setSelectionMode(Grid.SelectionMode.MULTI);

        // The generated property is registered before setColumns, which can only name properties
        // that the container has.
        GeneratedPropertyContainer tableResourceContainer = new GeneratedPropertyContainer(tableContainer);
        grid.setContainerDataSource(tableResourceContainer);

        tableResourceContainer.addGeneratedProperty("dependentTables", new DependentTablesGenerator(this));

        grid.addSelectionListener(new TableSelectionListener(this, grid));

        grid.setColumns("table", "dependentTables");
        grid.getColumn("table").setHeaderCaption(messages.getMessage("SelectTablesForMappingPanel.table"));
        grid.getColumn("table").setExpandRatio(1);
        grid.getColumn("dependentTables").setHeaderCaption(messages.getMessage("SelectTablesForMappingPanel.dependentTables"));
        // Expand ratios of 1 and 3 split the spare width, so the dependent tables column gets
        // three times the table column's share.
        grid.getColumn("dependentTables").setExpandRatio(3);

        return grid;
    }

    /**
     * Collections2.transform returns a lazy view, so each name is looked up when the view is
     * iterated, and names with no row map to null.
     */
    Collection<Entity> toTables(Collection<String> tableNames) {
        return Collections2.transform(tableNames, new TableLookupFunction(this));
    }

    /**
     * Reverse lookup that returns every row whose dependent table list contains ref's name, found
     * by a linear scan with exact, case-sensitive matching. For example, if orders lists
     * customers, findDependentTables(customers) returns [orders].
     */
    List<Entity> findDependentTables(Entity ref) {
        List<Entity> dependentTables = new ArrayList<>();
        for (Entity otherTable : tableContainer.getItemIds()) {
            if (otherTable.getDependentTables().contains(ref.getTable())) {
                dependentTables.add(otherTable);
            }
        }

        return dependentTables;
    }

    @Nullable
    Entity findTable(String table) {
        for (Entity item : tableContainer.getItemIds()) {
            if (item.getTable().equals(table)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Null until setSource has been called.
     */
    public DataStore getSource() {
        return currentSource;
    }

    private Component createTopButtonsPanel() {
        CssLayout btnPanel = new CssLayout();
        btnPanel.setHeightUndefined();

        HorizontalLayout layout = new HorizontalLayout();
        layout.addStyleName("select-buttons-right-panel");
        layout.setSpacing(true);
        btnPanel.addComponent(layout);

        settingsButton = new StudioButton(messages.getMessage("SelectTablesForMappingPanel.settings"));
        settingsButton.addClickListener(event -> openSettingsDialog());
        layout.addComponent(settingsButton);

        Button showTablesButton = new StudioButton(messages.getMessage("SelectTablesForMappingPanel.showTables"));
        showTablesButton.addClickListener(new ShowTablesClickListener(this));
        layout.addComponent(showTablesButton);

        selectAllButton = new StudioButton(FontAwesome.CHECK_SQUARE_O);
        selectAllButton.setCaption(messages.getMessage("SelectTablesForMappingPanel.selectAll"));
        // The icon doubles as the toggle state: CHECK_SQUARE_O means the next click selects all
        // rows, and any other icon means the click deselects them.
        selectAllButton.addClickListener((Button.ClickListener) event -> {
            Grid.SelectionModel model = tableGrid.getSelectionModel();
            if (!(model instanceof Grid.MultiSelectionModel)) {
                return;
            }

            if (selectAllButton.getIcon() == FontAwesome.CHECK_SQUARE_O) {
                ((Grid.MultiSelectionModel) model).select(tableContainer.getItemIds());

                // The button flips to its deselect-all form after selecting, and flips back after
                // deselecting.
                updateSelectAllButton(false);
            } else {
                ((Grid.MultiSelectionModel) model).deselect(tableContainer.getItemIds());

                updateSelectAllButton(true);
            }
        });
        layout.addComponent(selectAllButton);

        HorizontalLayout filterLayout = new HorizontalLayout();
        filterLayout.setSpacing(true);
        btnPanel.addComponent(filterLayout);

        Label label = new Label(messages.getMessage("SelectTablesForMappingPanel.tableNameFilter"));
        label.setWidthUndefined();
        filterLayout.addComponent(label);
        filterLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        TextField textField = new TextField();
        textField.setWidth(100, Unit.PIXELS);
        textField.addValueChangeListener(new TableNameFilterListener(this));
        filterLayout.addComponent(textField);

        return btnPanel;
    }

    /**
     * true shows the select-all caption with CHECK_SQUARE_O. false shows deselect-all with
     * SQUARE_O, which the click handler reads as the deselect state.
     */
    void updateSelectAllButton(boolean selectAll) {
        selectAllButton.setCaption(selectAll ?
                messages.getMessage("SelectTablesForMappingPanel.selectAll")
                : messages.getMessage("SelectTablesForMappingPanel.deselectAll"));

        selectAllButton.setIcon(selectAll ? FontAwesome.CHECK_SQUARE_O : FontAwesome.SQUARE_O);
    }

    private void openSettingsDialog() {
        // The dialog edits the settings object returned by the provider. The callback stores that
        // object back, restyles the settings button and returns true so the dialog closes.
        MappingSettingsDialog dialog = new MappingSettingsDialog(app, tableService.getMappingSettings());
        dialog.setCallback(settings -> {
            tableService.setMappingSettings(settings);

            updateSettingsButtonStyle();
            return true;
        });
        app.showWindow(dialog);
    }

    @Override
    public boolean validateSelection() {
        // An empty selection is rejected with a tray message before any database call.
        if (tableGrid.getSelectedRows().isEmpty()) {
            app.showTrayNotification(messages.getMessage("SelectTablesForMappingPanel.selectedEntitiesIsEmpty"));
            return false;
        }

        List<Entity> filteredTables;
        // This local variable shadows the field, so the result is stored through
        // this.selectedTables below.
        List<Entity> selectedTables = collectSelectedRows();

        List<String> executeErrors = Collections.emptyList();
        try {
            // The provider works on copies from collectSelectedRows, so the grid's own Entity rows
            // are not handed to it. An SQLException or a validation failure shows a tray message,
            // returns false and leaves the stored selection unchanged.
            filteredTables = tableService.filterTables(selectedTables);
        } catch (SQLException e) {
            app.showTrayNotificationWithDescription("SQLException", e.getMessage());
            return false;
        } catch (InvalidValueException e) {
            app.showTrayNotificationWithDescription("Validation Error", e.getMessage());
            return false;
        }

        this.selectedTables = filteredTables;
        return true;
    }

    @Override
    public void refresh() {
        updateSettingsButtonStyle();
    }

    private void updateSettingsButtonStyle() {
        if (settingsButton != null) {
            // Null or empty settings count as not customized; otherwise the studio-inherited-color
            // style marks the button.
            boolean notCustomized = tableService.getMappingSettings() == null || tableService.getMappingSettings().isEmpty();
            if (notCustomized) {
                settingsButton.removeStyleName("studio-inherited-color");
            } else {
                settingsButton.addStyleName("studio-inherited-color");
            }
        }
    }

    public List<Entity> getSelectedTables() {
        return selectedTables;
    }

    /**
     * Builds a new list of copies, each made by copyFrom into a fresh Entity, and skips any row id
     * that is not an Entity.
     */
    public List<Entity> collectSelectedRows() {
        List<Entity> selectedItems = new ArrayList<>();
        for (Object item : tableGrid.getSelectedRows()) {
            if (item instanceof Entity) {
                Entity clone = new Entity().copyFrom((Entity) item);
                selectedItems.add(clone);
            }
        }

        return selectedItems;
    }

    public void setSource(@Nonnull DataStore source) {
        currentSource = source;
        if (databaseField != null) {
            databaseField.setValue(source.toString());
        }

        // The schema is read from the store's connection properties, and a null result shows as
        // blank in the field.
        String schema = DbChecker.getSchema(source.getDbProperties());
        schemaField.setValue(schema);

        // The provider is switched last, after the display fields show the new store.
        tableService.setDataStore(source);
    }

    // Tables already mapped in the project or declared as non-model tables by base projects are not offered
    final boolean isTableAvailable(String tableName) {
        // Null, empty or whitespace-only names are never offered.
        if (StringUtils.isBlank(tableName)) {
            return false;
        }

        // A table is hidden when any model of the current store maps it or uses it as a join
        // table, compared without regard to case.
        for (EntityModel model : this.project.getEntityModels(currentSource)) {
            if (tableName.equalsIgnoreCase(model.getTable())) {
                return false;
            }

            for (Attribute attr : model.getAttributes()) {
                com.telsaria.studio.common.model.orm.JoinTableModel joinTable = attr.getJoinTable();
                if (joinTable != null && tableName.equalsIgnoreCase(joinTable.getName())) {
                    return false;
                }
            }
        }

        for (BaseProject baseProject : this.project.getBaseProjects()) {
            // This lookup uses the lowercased name, so it matches only entries stored in
            // lowercase.
            if (baseProject.getNonModelTables().contains(tableName.toLowerCase())) {
                return false;
            }

            String nonModelPrefixTable = baseProject.getNonModelPrefixTable();
            // The prefix match ignores case, so a prefix of SYS_ hides both sys_user and SYS_LOG.
            if (nonModelPrefixTable != null && tableName.toLowerCase().startsWith(nonModelPrefixTable.toLowerCase())) {
                return false;
            }

            // Non-model tables are also looked up by the current store's name and compared without
            // regard to case.
            for (NonModelTable nonModelTable : baseProject.findNonModelTables(currentSource.getName())) {
                if (tableName.equalsIgnoreCase(nonModelTable.getTable())) {
                    return false;
                }
            }
        }

        // Reaching this point means no model of the current store and no base project claims the
        // table.
        return true;
    }
}
