/*
 * Holds the database-first step that lists tables not yet covered by the project's model and lets
 * the user pick some in a multi-select grid for mapping. Loading runs on a single-thread executor
 * through DbMappingManager, and the results are pushed back to the UI through
 * app.accessSynchronously. canAddTable filters the tables, both during loading and again when the
 * rows are filled in. commit passes new copies of the selected rows to DbMappingManager.mapping
 * and keeps the result for getMappedEntities. setDataStore must be called before tables are
 * loaded, because canAddTable dereferences dataStore.
 */
package com.telsaria.studio.ui.dbfirst.selecttables;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.telsaria.studio.backend.dbfirst.DbMappingManager;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DbIdentifierHelper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsStore;
import com.telsaria.studio.common.model.annotation.JoinTable;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.dbfirst.GenerateModelPanel;
import com.telsaria.studio.ui.selecttables.ClearTableGenerator;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.event.SelectionEvent;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Grid;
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
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectTablesForMappingPanel extends VerticalLayout implements GenerateModelPanel {

    private Logger log = LoggerFactory.getLogger(SelectTablesForMappingPanel.class);

    /**
     * Bound to a generated-property container that wraps entityBeans, so it shows only the two
     * computed columns.
     */
    private final Grid grid;

    /**
     * The grid rows; initEntityBeans replaces them all, and the lookup methods below scan them.
     */
    BeanItemContainer<MappingEntity> entityBeans = new BeanItemContainer<>(MappingEntity.class);
    /**
     * Id of the generated table column; it is also the column's key in setColumns.
     */
    public static final String TABLE_PROPERTY_ID = "tablePropertyId";

    private final Messages msg;
    private final DbMappingManager dbMappingManager;
    private final Project project;
    private final App app;
    /**
     * Stays empty until a commit succeeds; it then holds what DbMappingManager.mapping returned.
     */
    private List<MappingEntity> postCommitMappingEntities = new ArrayList<>();

    boolean activating;

    /**
     * Created only when the project has more than one RDBMS store, so it stays null otherwise,
     * which is why setDataStore checks it.
     */
    @Nullable
    private TextField dataStoresField;
    private RdbmsStore dataStore;
    /**
     * Read-only display of the default schema of the current data store.
     */
    private TextField schemasField;

    private StudioButton settingsButton;
    private StudioButton toggleSelectBtn;

    /**
     * Has one thread, so load tasks run one after another; stop() shuts it down.
     */
    private final ExecutorService executor;

    public SelectTablesForMappingPanel(Messages msg, DbMappingManager dbMappingManager,
                                       Project project, App app) {
        this.msg = msg;
        this.dbMappingManager = dbMappingManager;
        this.project = project;
        this.app = app;
        this.executor = StudioExecutors.newSingleThreadExecutor("SelectTablesForMappingPanelExecutor");

        setSizeFull();
        setStyleName("light-bg");
        setMargin(true);
        setSpacing(true);

        // Layout order: top buttons, the grid taking all spare height, then the data store and
        // schema display.
        addComponent(createTopButtonsPanel());

        grid = createTableComponent();
        addComponent(grid);
        setExpandRatio(grid, 1);

        addComponent(createBottomButtonsPanel());
    }

    private Component createBottomButtonsPanel() {
        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.setSpacing(true);
        buttonsPanel.setWidthUndefined();

        // The data store row is shown only when there is a choice of more than one store.
        if (DataStore.getAllRdbms(project).size() > 1) {
            Label dataStoresLab = new Label(msg.get("SelectTablesForMappingPanel.dataStores"));
            dataStoresLab.setWidthUndefined();
            buttonsPanel.addComponent(dataStoresLab);
            buttonsPanel.setComponentAlignment(dataStoresLab, Alignment.MIDDLE_LEFT);

            dataStoresField = new TextField();
            dataStoresField.setEnabled(false);
            dataStoresField.setWidth(280, Sizeable.Unit.PIXELS);
            buttonsPanel.addComponent(dataStoresField);
        }

        Label schemasLab = new Label(msg.get("SelectTablesForMappingPanel.schemas"));
        schemasLab.setWidthUndefined();
        buttonsPanel.addComponent(schemasLab);
        buttonsPanel.setComponentAlignment(schemasLab, Alignment.MIDDLE_LEFT);

        schemasField = new TextField();
        schemasField.setEnabled(false);
        schemasField.setNullRepresentation("");
        schemasField.setWidth(100, Sizeable.Unit.PIXELS);
        buttonsPanel.addComponent(schemasField);

        return buttonsPanel;
    }

    public void stop() {
        // Interrupts a load that is running and discards queued ones.
        executor.shutdownNow();
    }

    private Grid createTableComponent() {
        Grid grid = new Grid();
        grid.setStyleName("select-tables-for-mapping");
        grid.setSizeFull();
        grid.setImmediate(true);
        grid.setSelectionMode(Grid.SelectionMode.MULTI);

        // Wrapping entityBeans lets the grid show columns computed per row instead of bean
        // properties.
        GeneratedPropertyContainer generatedPropertyContainer = new GeneratedPropertyContainer(entityBeans);

        grid.setContainerDataSource(generatedPropertyContainer);

        generatedPropertyContainer.addGeneratedProperty(TABLE_PROPERTY_ID, new ClearTableGenerator(this));
        generatedPropertyContainer.addGeneratedProperty("dependentTables", new DependentTablesGenerator(this));

        grid.addSelectionListener(new DependentTablesSelectionListener(this, grid));

        // Restricts the visible columns to the two generated ones.
        grid.setColumns(TABLE_PROPERTY_ID, "dependentTables");
        grid.getColumn(TABLE_PROPERTY_ID).setHeaderCaption(msg.get("SelectTablesForMappingPanel.table"));
        grid.getColumn(TABLE_PROPERTY_ID).setExpandRatio(1);
        grid.getColumn("dependentTables").setHeaderCaption(msg.get("SelectTablesForMappingPanel.dependentTables"));
        grid.getColumn("dependentTables").setExpandRatio(3);

        return grid;
    }

    /**
     * Guava's transform returns a lazy view, so the function runs again on each access to an
     * element.
     */
    Collection<MappingEntity> convertToEntity(Collection<String> tableNames) {
        return Collections2.transform(tableNames, new TableNameToEntityFunction(this));
    }

    /**
     * Returns every row whose dependent tables include the given entity's table, using
     * compareIdentifier for the match, in container order.
     */
    List<MappingEntity> getImportedEntities(MappingEntity entity) {
        List<MappingEntity> result = new ArrayList<>();
        for (MappingEntity mappingEntity : entityBeans.getItemIds()) {
            if (mappingEntity.getDependentTables().stream()
                    .anyMatch(table -> DbIdentifierHelper.compareIdentifier(table, entity.getTable()))) {
                result.add(mappingEntity);
            }
        }
        return result;
    }

    /**
     * Returns the first row whose table matches by compareIdentifier, or null when none does.
     */
    @Nullable
    MappingEntity findEntityByTableName(String tableName) {
        for (MappingEntity entity : entityBeans.getItemIds()) {
            if (DbIdentifierHelper.compareIdentifier(entity.getTable(), tableName)) {
                return entity;
            }
        }
        return null;
    }

    public RdbmsStore getSelectedDataStore() {
        return dataStore;
    }

    private Component createTopButtonsPanel() {
        CssLayout buttonsLayout = new CssLayout();
        buttonsLayout.setHeightUndefined();

        HorizontalLayout leftLayout = new HorizontalLayout();
        leftLayout.addStyleName("select-buttons-right-panel");
        leftLayout.setSpacing(true);
        buttonsLayout.addComponent(leftLayout);

        settingsButton = new StudioButton(msg.get("SelectTablesForMappingPanel.settings"));
        settingsButton.addClickListener((Button.ClickListener & Serializable) event -> openSettingsDialog());
        leftLayout.addComponent(settingsButton);

        Button showTables = new StudioButton(msg.get("SelectTablesForMappingPanel.showTables"));
        showTables.addClickListener(new ShowTablesListener(this));
        leftLayout.addComponent(showTables);

        toggleSelectBtn = new StudioButton(FontAwesome.CHECK_SQUARE_O);
        toggleSelectBtn.setCaption(msg.get("SelectTablesForMappingPanel.selectAll"));
        // The current icon serves as the toggle state: the check icon means the next click selects
        // all rows, and any other icon means it deselects them.
        toggleSelectBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            Grid.SelectionModel selectionModel = grid.getSelectionModel();
            // With any other selection model the click does nothing.
            if (!(selectionModel instanceof Grid.MultiSelectionModel)) {
                return;
            }
            Resource currentIcon = toggleSelectBtn.getIcon();
            if (currentIcon == FontAwesome.CHECK_SQUARE_O) {
                ((Grid.MultiSelectionModel) selectionModel).select(entityBeans.getItemIds());
                updateToggleSelectBtn(false);
            } else {
                ((Grid.MultiSelectionModel) selectionModel).deselect(entityBeans.getItemIds());
                updateToggleSelectBtn(true);
            }
        });
        leftLayout.addComponent(toggleSelectBtn);

        HorizontalLayout rightLayout = new HorizontalLayout();
        rightLayout.setSpacing(true);
        buttonsLayout.addComponent(rightLayout);

        Label nameFilterLab = new Label(msg.get("SelectTablesForMappingPanel.tableNameFilter"));
        nameFilterLab.setWidthUndefined();
        rightLayout.addComponent(nameFilterLab);
        rightLayout.setComponentAlignment(nameFilterLab, Alignment.MIDDLE_LEFT);

        TextField nameFilterField = new TextField();
        nameFilterField.setWidth(100, Sizeable.Unit.PIXELS);
        nameFilterField.addValueChangeListener(new TableFilterListener(this));
        rightLayout.addComponent(nameFilterField);

        return buttonsLayout;
    }

    /**
     * true restores "select all" with the check icon, false shows "deselect all" with the
     * empty-square icon.
     */
    private void updateToggleSelectBtn(boolean initToSelect) {
        toggleSelectBtn.setCaption(initToSelect ? msg.get("SelectTablesForMappingPanel.selectAll") :
                msg.get("SelectTablesForMappingPanel.deselectAll"));
        toggleSelectBtn.setIcon(initToSelect ? FontAwesome.CHECK_SQUARE_O : FontAwesome.SQUARE_O);
    }

    private void openSettingsDialog() {
        SettingsDialog dialog = new SettingsDialog(app, dbMappingManager.getDbMappingSettings());
        // When the dialog commits, the new settings are stored and the settings button style is
        // refreshed.
        dialog.setCommitListener(settings -> {
            dbMappingManager.setDbMappingSettings(settings);
            updateSettingsBtn();
            return true;
        });
        app.showWindow(dialog);
    }

    @Override
    public boolean commit() {
        if (grid.getSelectedRows().isEmpty()) {
            app.showWrapNotification(msg.get("SelectTablesForMappingPanel.selectedEntitiesIsEmpty"));
            return false;
        }

        List<MappingEntity> selectedEntities = getSelectedEntities();
        List<MappingEntity> processedEntities = Collections.emptyList();
        try {
            processedEntities = dbMappingManager.mapping(selectedEntities);
        } catch (SQLException e) {
            app.showWrapNotification("SQLException", e.getMessage());
            return false;
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification("Validation Error", e.getMessage());
            return false;
        }
        postCommitMappingEntities = processedEntities;
        return true;
    }

    @Override
    public void activate() {
        updateSettingsBtn();
    }

    /**
     * Marks the settings button with an extra style only while mapping settings exist and are not
     * empty, so the user can see that settings are active.
     */
    private void updateSettingsBtn() {
        if (settingsButton != null) {
            boolean settingsAreEmpty = dbMappingManager.getDbMappingSettings() == null || dbMappingManager.getDbMappingSettings().isEmpty();
            if (settingsAreEmpty) {
                settingsButton.removeStyleName("studio-inherited-color");
            } else {
                settingsButton.addStyleName("studio-inherited-color");
            }
        }
    }

    public List<MappingEntity> getMappedEntities() {
        return postCommitMappingEntities;
    }

    /**
     * Builds a new MappingEntity from each selected row via copyFrom, so the list holds new
     * objects rather than the grid's row beans.
     */
    public List<MappingEntity> getSelectedEntities() {
        List<MappingEntity> result = new ArrayList<>();
        for (Object o : grid.getSelectedRows()) {
            if (o instanceof MappingEntity) {
                MappingEntity copyEntity = new MappingEntity().copyFrom((MappingEntity) o);
                result.add(copyEntity);
            }
        }
        return result;
    }

    /**
     * Shows the store (when that field exists) and its default schema, then hands the store to
     * DbMappingManager.
     */
    public void setDataStore(@Nonnull RdbmsStore dataStore) {
        this.dataStore = dataStore;
        if (dataStoresField != null) {
            dataStoresField.setValue(dataStore.toString());
        }

        schemasField.setValue(DbManager.getDefaultSchema(dataStore.getDbProperties()));
        dbMappingManager.setDataStore(dataStore);
    }

    private class ShowTablesClickListener implements Button.ClickListener {
        @Override
        public void buttonClick(Button.ClickEvent event) {
            showTables(false);
        }
    }

    /**
     * Opens a progress dialog that cannot be closed on the UI thread, then runs the lookup on the
     * executor. showForce is passed to the manager, and a retry passes true.
     */
    private void showTables(boolean showForce) {
        OptionsDialog progressDialog = app.showConfirmDialog("", null);
        progressDialog.setWidth(300, Sizeable.Unit.PIXELS);
        progressDialog.setClosingHandle(false);
        progressDialog.showProgressBar();

        executor.submit(() -> {
            try {
                DbMappingManager.DbEntitiesInfo mappingEntitiesInfo = dbMappingManager.getEntitiesWithTableAndDependent(this::canAddTable, showForce);
                if (mappingEntitiesInfo.isSlow()) {
                    // Splits the estimate into hours, minutes and seconds. For example, 3,725,000
                    // ms is 1 h, which leaves 125,000 ms; that is 2 min, which leaves 5,000 ms, or
                    // 5 sec, giving "1 h 2 min 5 sec".
                    long millis = mappingEntitiesInfo.getEstimatedMigrationTime();
                    long hours = TimeUnit.MILLISECONDS.toHours(millis);
                    millis -= TimeUnit.HOURS.toMillis(hours);
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
                    millis -= TimeUnit.MINUTES.toMillis(minutes);
                    long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);

                    String estimated = String.format("%d h %d min %d sec", hours, minutes, seconds);
                    // UI changes from the worker thread go through accessSynchronously so that
                    // they run under the session lock.
                    app.accessSynchronously(() -> app.showOptionsDialog(
                            msg.get("SelectTablesForMappingPanel.slowLoadingTablesTitle"),
                            msg.format("SelectTablesForMappingPanel.slowLoadingTablesMsg", estimated),
                            new String[]{msg.get(Messages.Common.SKIP), msg.get(Messages.Common.WAIT)},
                            result -> {
                                // Option 0 (skip) clears every dependent-table list and shows the
                                // tables without them. Option 1 (wait) calls showTables(true),
                                // which queues a new task behind the current one.
                                if (result == 0) {
                                    mappingEntitiesInfo.getEntities().forEach(e -> e.getDependentTables().clear());
                                    initEntityBeans(mappingEntitiesInfo.getEntities());
                                } else if (result == 1) {
                                    showTables(true);
                                }
                            }));
                } else {
                    app.accessSynchronously(() -> initEntityBeans(mappingEntitiesInfo.getEntities()));
                }
            } catch (SQLException e) {
                // The error is logged and shown, and the grid keeps its earlier rows.
                log.error("SQLException", e);
                app.showWrapNotification("SQLException", e.getMessage());
            } finally {
                app.accessSynchronously(() -> {
                    progressDialog.hideProgressBar();
                    progressDialog.close();
                });
            }
        });
    }

    /**
     * Replaces all rows with the tables that pass canAddTable, clears the selection and sorts by
     * the "table" property. It then sets the toggle button back to "select all", which matches the
     * cleared selection.
     */
    private void initEntityBeans(List<MappingEntity> mappingEntities) {
        entityBeans.removeAllItems();
        for (MappingEntity mappingEntity : mappingEntities) {
            if (canAddTable(mappingEntity.getTable())) {
                entityBeans.addItem(mappingEntity);
            }
        }
        grid.getSelectionModel().reset();
        grid.sort("table");

        grid.addStyleName("show-tables-mode");

        updateToggleSelectBtn(true);
    }

    private boolean canAddTable(String tableName) {
        // Returns false for a blank name. It also returns false when the table matches a table or
        // an attribute join table of this data store's entities, or a base project's non-model
        // table, non-model prefix or base entity table in the same store.
        if (StringUtils.isBlank(tableName)) {
            return false;
        }
        for (Entity entity : project.getEntitiesOf(dataStore)) {
            if (DbIdentifierHelper.compareIdentifier(tableName, entity.getTable())) {
                return false;
            }

            for (EntityAttribute attr : entity.getAttributes()) {
                JoinTable joinTable = attr.getJoinTable();
                if (joinTable != null && DbIdentifierHelper.compareIdentifier(tableName, joinTable.getName())) {
                    return false;
                }
            }
        }

        for (BaseProject baseProject : project.allBaseProjects()) {
            if (baseProject.getNonModelTables().stream()
                    .anyMatch(t -> DbIdentifierHelper.compareIdentifier(t, tableName.toLowerCase()))) {
                return false;
            }

            String nonModelPrefixTable = baseProject.getNonModelPrefixTable();
            if (nonModelPrefixTable != null &&
                    DbIdentifierHelper.convertToClearValidIdentifier(tableName).toLowerCase().startsWith(nonModelPrefixTable.toLowerCase())) {
                return false;
            }

            for (BaseEntity baseEntity : baseProject.getEntitiesOf(dataStore.getName())) {
                if (DbIdentifierHelper.compareIdentifier(tableName, baseEntity.getTable())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Public entry point for a load; true is passed on to the manager as showForce.
     */
    public void loadTables(boolean showForce) {
        showTables(showForce);
    }

    /**
     * Delegates to findEntityByTableName and can return null.
     */
    public MappingEntity findEntityByTable(String tableName) {
        return findEntityByTableName(tableName);
    }
}
