/*
 * Step of the model-generation flow where the user picks database tables to map. The top bar loads
 * tables, filters them by name, selects or deselects all, and opens the generation settings. The
 * grid lists the loaded tables with a computed column of their dependent tables. The bottom bar
 * shows the chosen data source and schema. setSelectedSource passes the source's database
 * properties to the schema importer, which the load button then asks for tables.
 * validateAndCollect sends the selected rows through the importer and keeps its result for
 * getImportedTables.
 */
package com.telsaria.studio.ui.dbfirst.selecttables;

import com.google.common.collect.Collections2;
import com.telsaria.studio.backend.dbimport.SchemaImporter;
import com.telsaria.studio.backend.database.inspect.DatabaseInspector;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.DataSourceInfo;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TableInfo;
import com.telsaria.studio.common.model.mapping.JoinTable;
import com.telsaria.studio.common.model.artifact.ArtifactGroup;
import com.telsaria.studio.common.model.artifact.DerivedEntity;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.generatemodel.MappingStep;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.server.FontAwesome;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectTablesForMappingPanel extends VerticalLayout implements MappingStep {

    /**
     * Used by ShowTablesClickListener to record load failures.
     */
    Logger log = LoggerFactory.getLogger(SelectTablesForMappingPanel.class);

    final Grid grid;
    /**
     * Holds the loaded rows. ShowTablesClickListener fills it, TableFilterListener filters it on
     * the table property, and the grid shows it through a GeneratedPropertyContainer.
     */
    BeanItemContainer<TableInfo> tableContainer = new BeanItemContainer<>(TableInfo.class);

    private final Messages messages;
    final SchemaImporter schemaImporter;

    private final Project projectConfig;

    final App app;

    /**
     * Replaced only when validateAndCollect succeeds; until then it is an empty list.
     */
    private List<TableInfo> importedTables = new ArrayList<>();

    boolean updatingSelection;

    /**
     * Null unless the project has more than one data store; see createSourcePanel.
     */
    @Nullable
    private TextField dbPropertiesField;

    private DataSourceInfo selectedSource;

    private TextField schemaField;
    private StudioButton settingsButton;

    /**
     * Components stack as top bar, grid, then source bar, and only the grid takes extra height.
     */
    public SelectTablesForMappingPanel(Messages messages, SchemaImporter schemaImporter, Project projectConfig, App app) {
        this.messages = messages;
        this.schemaImporter = schemaImporter;
        this.projectConfig = projectConfig;
        this.app = app;
        setSizeFull();
        setStyleName("light-bg");
        setMargin(true);
        setSpacing(true);

        addComponent(createTopButtonsPanel());

        // The grid is built after the top bar. The select-all button reads grid only when clicked,
        // so the final field is set by then.
        grid = createTableGrid();
        addComponent(grid);
        setExpandRatio(grid, 1);

        addComponent(createSourcePanel());
    }

    private Component createSourcePanel() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);
        layout.setWidthUndefined();

        // With a single data store, the data store label and field are left out.
        if (DataStore.getDataStores(projectConfig).size() > 1) {
            Label dbPropertiesLabel = new Label(messages.getMessage("SelectTablesForMappingPanel.dataStores"));
            dbPropertiesLabel.setWidthUndefined();
            layout.addComponent(dbPropertiesLabel);
            layout.setComponentAlignment(dbPropertiesLabel, Alignment.MIDDLE_LEFT);

            dbPropertiesField = new TextField();
            dbPropertiesField.setEnabled(false);
            dbPropertiesField.setWidth(280, Unit.PIXELS);
            layout.addComponent(dbPropertiesField);
        }

        Label schemaLabel = new Label(messages.getMessage("SelectTablesForMappingPanel.schemas"));
        schemaLabel.setWidthUndefined();
        layout.addComponent(schemaLabel);
        layout.setComponentAlignment(schemaLabel, Alignment.MIDDLE_LEFT);

        schemaField = new TextField();
        schemaField.setEnabled(false);
        // A null schema name shows as an empty field instead of the text "null".
        schemaField.setNullRepresentation("");
        schemaField.setWidth(100, Unit.PIXELS);
        layout.addComponent(schemaField);

        return layout;
    }

    private Grid createTableGrid() {
        Grid grid = new Grid();
        grid.setStyleName("select-tables-for-mapping");
        grid.setSizeFull();
        grid.setImmediate(true);
        grid.setSelectionMode(Grid.SelectionMode.MULTI);

        // The wrapper adds the computed dependentTables column, while filters set on
        // tableContainer still decide which rows the grid shows.
        GeneratedPropertyContainer generatedTableContainer = new GeneratedPropertyContainer(tableContainer);

        grid.setContainerDataSource(generatedTableContainer);

        generatedTableContainer.addGeneratedProperty("dependentTables", new DependentTablesGenerator(this));

        grid.addSelectionListener(new DependentTablesSelectionListener(this, grid));

        // Only these two columns are shown, in this order, sharing width 1:3.
        grid.setColumns("table", "dependentTables");
        grid.getColumn("table").setHeaderCaption(messages.getMessage("SelectTablesForMappingPanel.table"));
        grid.getColumn("table").setExpandRatio(1);

        grid.getColumn("dependentTables").setHeaderCaption(messages.getMessage("SelectTablesForMappingPanel.dependentTables"));
        grid.getColumn("dependentTables").setExpandRatio(3);
        return grid;
    }

    /**
     * Guava returns a lazy view, so the function runs again on each iteration, and a null name
     * maps to a null element.
     */
    Collection<TableInfo> findTables(Collection<String> nameOfTables) {
        return Collections2.transform(
                nameOfTables,
                new TableNameToEntityFunction(this)
        );
    }

    /**
     * Collects the rows whose dependent-table list contains this table's exact name; for ORDERS, a
     * row ITEMS whose list holds ORDERS is returned. The container's getItemIds gives only rows
     * passing the current name filter, so hidden rows are not found.
     */
    List<TableInfo> findDependentTables(TableInfo table) {
        List<TableInfo> dependentTables = new ArrayList<>();
        for (TableInfo tableInfo : tableContainer.getItemIds()) {
            if (tableInfo.getDependentTables().contains(table.getTable())) {
                dependentTables.add(tableInfo);
            }
        }
        return dependentTables;
    }

    /**
     * Returns the first visible row whose name equals tableName exactly, case included, or null
     * when none does.
     */
    @Nullable
    TableInfo findTableByName(String tableName) {
        for (TableInfo tableInfo : tableContainer.getItemIds()) {
            if (tableInfo.getTable().equals(tableName)) {
                return tableInfo;
            }
        }
        return null;
    }

    public DataSourceInfo getSelectedSource() {
        return selectedSource;
    }

    private Component createTopButtonsPanel() {
        CssLayout buttons = new CssLayout();
        buttons.setHeightUndefined();

        HorizontalLayout rightButtons = new HorizontalLayout();
        rightButtons.addStyleName("select-buttons-right-panel");
        rightButtons.setSpacing(true);
        buttons.addComponent(rightButtons);

        settingsButton = new StudioButton(messages.getMessage("SelectTablesForMappingPanel.settings"));
        settingsButton.addClickListener(event -> openSettingsDialog());
        rightButtons.addComponent(settingsButton);

        Button showTables = new StudioButton(messages.getMessage("SelectTablesForMappingPanel.showTables"));
        // Loading is done by ShowTablesClickListener, which refills tableContainer.
        showTables.addClickListener(new ShowTablesClickListener(this));
        rightButtons.addComponent(showTables);

        Button checkUncheckAll = new StudioButton(FontAwesome.CHECK_SQUARE_O);
        checkUncheckAll.setCaption(messages.getMessage("SelectTablesForMappingPanel.selectAll"));
        checkUncheckAll.addClickListener(event -> {
            Grid.SelectionModel selectionModel = grid.getSelectionModel();
            if (!(selectionModel instanceof Grid.MultiSelectionModel)) {
                return;
            }

            // The icon doubles as the toggle state. The select-all icon means this click selects
            // every row passing the filter; the button then switches to deselect-all, and the next
            // click reverses both.
            if (checkUncheckAll.getIcon() == FontAwesome.CHECK_SQUARE_O) {
                ((Grid.MultiSelectionModel) selectionModel).select(tableContainer.getItemIds());
                checkUncheckAll.setCaption(messages.getMessage("SelectTablesForMappingPanel.deselectAll"));
                checkUncheckAll.setIcon(FontAwesome.SQUARE_O);

            } else {
                ((Grid.MultiSelectionModel) selectionModel).deselect(tableContainer.getItemIds());
                checkUncheckAll.setCaption(messages.getMessage("SelectTablesForMappingPanel.selectAll"));
                checkUncheckAll.setIcon(FontAwesome.CHECK_SQUARE_O);
            }
        });
        rightButtons.addComponent(checkUncheckAll);

        HorizontalLayout leftButtons = new HorizontalLayout();
        leftButtons.setSpacing(true);
        buttons.addComponent(leftButtons);

        Label tableNameFilterLabel = new Label(messages.getMessage("SelectTablesForMappingPanel.tableNameFilter"));
        tableNameFilterLabel.setWidthUndefined();
        leftButtons.addComponent(tableNameFilterLabel);
        leftButtons.setComponentAlignment(tableNameFilterLabel, Alignment.MIDDLE_LEFT);

        TextField tableNameFilterField = new TextField();
        tableNameFilterField.setWidth(100, Unit.PIXELS);
        // Each edit of the filter field replaces the grid's name filter.
        tableNameFilterField.addValueChangeListener(new TableFilterListener(this));
        leftButtons.addComponent(tableNameFilterField);

        return buttons;
    }

    private void openSettingsDialog() {
        EntitySettingsDialog entitySettingsDialog = new EntitySettingsDialog(app, schemaImporter.getSettings());
        // Stores the edited settings in the importer, refreshes the settings button, and returns
        // true so the dialog closes.
        entitySettingsDialog.setCommitter(settings -> {
            schemaImporter.setSettings(settings);
            updateSettingsButtonStyle();
            return true;
        });
        app.showWindow(entitySettingsDialog);
    }

    @Override
    public boolean validateAndCollect() {
        // With nothing selected, the step refuses to proceed and shows a tray message.
        if (grid.getSelectedRows().isEmpty()) {
            app.showTrayMessage(messages.getMessage("SelectTablesForMappingPanel.selectedEntitiesIsEmpty"));
            return false;
        }
        List<TableInfo> selectedTables = getSelectedTables();
        List<TableInfo> transformedTables = Collections.emptyList();
        // On a SQLException or a validation error, the message is shown, false is returned, and
        // importedTables keeps its earlier value.
        try {
            transformedTables = schemaImporter.prepareTables(selectedTables);
        } catch (SQLException e) {
            app.showTrayMessageWithDescription("SQLException", e.getMessage());
            return false;
        } catch (Validator.InvalidValueException iae) {
            app.showTrayMessageWithDescription("Validation Error", iae.getMessage());
            return false;
        }
        importedTables = transformedTables;
        return true;
    }

    @Override
    public void refreshState() {
        updateSettingsButtonStyle();
    }

    private void updateSettingsButtonStyle() {
        // settingsButton is null only if this runs before createTopButtonsPanel.
        if (settingsButton != null) {
            // The button carries the studio-inherited-color style only while the importer holds
            // settings that are neither null nor empty.
            boolean empty = schemaImporter.getSettings() == null || schemaImporter.getSettings().isEmpty();
            if (empty) {
                settingsButton.removeStyleName("studio-inherited-color");
            } else {
                settingsButton.addStyleName("studio-inherited-color");
            }
        }
    }

    public List<TableInfo> getImportedTables() {
        return importedTables;
    }

    public List<TableInfo> getSelectedTables() {
        List<TableInfo> tables = new ArrayList<>();
        Collection<Object> selectedItems = grid.getSelectedRows();

        for (Object selectedRow : selectedItems) {
            if (selectedRow instanceof TableInfo) {
                tables.add(new TableInfo().copyFrom((TableInfo) selectedRow));
            }
        }
        return tables;
    }

    /**
     * The source must not be null; its toString fills the data store field when that field exists.
     */
    public void setSelectedSource(@Nonnull DataSourceInfo selectedSource) {
        this.selectedSource = selectedSource;
        if (dbPropertiesField != null) {
            dbPropertiesField.setValue(selectedSource.toString());
        }
        // The read-only schema field shows the schema name derived from the source's database
        // properties.
        schemaField.setValue(DatabaseInspector.getSchemaName(selectedSource.getDbProperties()));

        DbProperties dbProperties = selectedSource.getDbProperties();
        schemaImporter.setDbProperties(dbProperties);
    }

    // A table is free when no project entity, join table or artifact group already uses it
    final boolean isTableNameFree(String tableName) {
        // A blank or null name counts as taken, so ShowTablesClickListener never lists it.
        if (StringUtils.isBlank(tableName))
            return false;

        for (Entity entity : projectConfig.getEntities()) {
            // Names compare without regard to case, against each entity's table and each
            // attribute's join table.
            if (tableName.equalsIgnoreCase(entity.getTable())) {
                return false;
            }
            for (Attribute attribute : entity.getAttributes()) {
                JoinTable joinTable = attribute.getJoinTable();
                if (joinTable != null) {
                    if (tableName.equalsIgnoreCase(joinTable.getName())) {
                        return false;
                    }
                }
            }
        }
        for (ArtifactGroup artifactGroup : projectConfig.getArtifactGroups()) {
            // The name is lowered before the lookup, so only lower-case entries in the non-model
            // table list can match.
            if (artifactGroup.getNonModelTables().contains(tableName.toLowerCase())) {
                return false;
            }
            String nonModePrefixTable = artifactGroup.getNonModelPrefixTable();
            if (nonModePrefixTable != null) {
                // Both sides are lowered, so prefix SYS_ excludes sys_log and Sys_Audit.
                if (tableName.toLowerCase().startsWith(nonModePrefixTable.toLowerCase())) {
                    return false;
                }
            }

            // Tables of derived entities in artifact groups also count as taken.
            for (DerivedEntity derivedEntity : artifactGroup.getEntities()) {
                if (tableName.equalsIgnoreCase(derivedEntity.getTable())) {
                    return false;
                }
            }
        }
        return true;
    }
}
