/*
 * Wizard step in which the user picks database tables to map: a top bar with settings, show-tables
 * and select-all buttons and a name filter, a multi-select grid of MappingEntity rows with table
 * and dependent-tables columns, and a read-only data store and schema line. setSchema must run
 * before a table load, because isTableAllowed reads the schema's name. Loads run on a single
 * background thread and return their results to the UI through app.accessSynchronously. validate
 * passes copies of the selected rows to the backend and keeps the prepared entities for
 * getResultEntities.
 */
package com.telsaria.studio.ui.selecttables;

import com.google.common.collect.Collections2;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.AttributeNameMatcher;
import com.telsaria.studio.common.model.mapping.JoinTable;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.backend.dbfirst.TableLoadResult;
import com.telsaria.studio.backend.dbfirst.TableMappingService;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.dbfirst.WizardStep;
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

public class SelectTablesForMappingPanel extends VerticalLayout implements WizardStep {

	private Logger logger = LoggerFactory.getLogger(SelectTablesForMappingPanel.class);
	
	private final Grid grid;
	
	/**
	 * Holds the grid rows; each MappingEntity is its own item id, so selection, lookups and the
	 * cascade all work on the entity objects. Package-visible so TableFilterListener can filter it
	 * on the bean property "table".
	 */
	BeanItemContainer<MappingEntity> tableItems = new BeanItemContainer<>(MappingEntity.class);
	
	/**
	 * Id of the generated column that shows getClearTable() text; sorting and filtering use the
	 * bean property "table" instead.
	 */
	public static final String TABLE_PROPERTY_ID = "tablePropertyId";

	private final Messages messages;
	
	private final TableMappingService backend;
	
	private final Project project;
	
	private final App app;
	
	/**
	 * Entities the backend prepared in the last successful validate; an empty list until then.
	 */
	private List<MappingEntity> resultEntities = new ArrayList<>();

	/**
	 * While true, TableSelectionListener skips its dependent-row cascade.
	 */
	boolean selectionSilenced;
	
	/**
	 * Created only when the project has more than one data store, so setSchema checks it for null.
	 */
	@Nullable
	private TextField dataStoreField;
	/**
	 * Current data store, set through setSchema; isTableAllowed reads it, and its name selects
	 * each project's entities.
	 */
	private DataStore schema;
	private TextField schemaField;
	private StudioButton settingsButton;
	private StudioButton selectAllButton;

	/**
	 * A single thread, so table loads run one after another and off the UI thread; shutdown stops
	 * it.
	 */
	private final ExecutorService executor;
	
	/**
	 * Components are added top to bottom, and the grid's expand ratio of 1 gives it all the height
	 * that the top bar and the schema line leave.
	 */
	public SelectTablesForMappingPanel(Messages messages, TableMappingService backend, Project project,
			App app) {
		
		this.messages = messages;
		this.backend = backend;
		this.project = project;
		this.app = app;
		executor = StudioExecutors.newSingleThreadExecutor("SelectTablesForMappingPanelExecutor");
		setSizeFull();
		setStyleName("light-bg");
		setMargin(true);
		setSpacing(true);
		addComponent(createTopButtonsPanel());
		
		grid = buildTableGrid();
		addComponent(grid);
		setExpandRatio(grid, 1);
		addComponent(buildSchemaInfo());
	}
	
	/**
	 * Builds the bottom line of disabled text fields that show the data store and schema names;
	 * the data store part is added only when DataStore.getDataStores(project) has more than one
	 * entry, e.g. two stores show both fields and one store shows only the schema field.
	 */
	private Component buildSchemaInfo() {
		HorizontalLayout layout = new HorizontalLayout();
		layout.setSpacing(true);
		layout.setWidthUndefined();
		
		if (DataStore.getDataStores(project).size() > 1) {
			Label datastoreLabel = new Label(messages.getMessage("SelectTablesForMappingPanel.dataStores"));
			datastoreLabel.setWidthUndefined();
			layout.addComponent(datastoreLabel);
			layout.setComponentAlignment(datastoreLabel, Alignment.MIDDLE_LEFT);

			dataStoreField = new TextField();
			dataStoreField.setEnabled(false);
			dataStoreField.setWidth(280, Unit.PIXELS);
			layout.addComponent(dataStoreField);
		}
		
		Label shemaLabel = new Label(messages.getMessage("SelectTablesForMappingPanel.schemas"));
		shemaLabel.setWidthUndefined();
		layout.addComponent(shemaLabel);
		layout.setComponentAlignment(shemaLabel, Alignment.MIDDLE_LEFT);

		schemaField = new TextField();
		schemaField.setEnabled(false);
		// A null schema value shows as a blank field rather than as the text "null".
		schemaField.setNullRepresentation("");
		schemaField.setWidth(100, Unit.PIXELS);
		layout.addComponent(schemaField);
		
		return layout;
	}

	/**
	 * Interrupts a running load and drops queued ones; after this the executor rejects new tasks,
	 * so loadTables can no longer run.
	 */
	public void shutdown() {
		executor.shutdownNow();
	}
	
	/**
	 * The grid reads tableItems through a GeneratedPropertyContainer that adds two computed string
	 * columns, and setColumns shows only those two, with widths in a 1:3 ratio. Multi selection
	 * lets TableSelectionListener carry a selection over to dependent rows.
	 */
	private Grid buildTableGrid() {
		Grid grid = new Grid();
		grid.setStyleName("select-tables-for-mapping");
		grid.setSizeFull();
		grid.setImmediate(true);

		grid.setSelectionMode(Grid.SelectionMode.MULTI);

		GeneratedPropertyContainer container = new GeneratedPropertyContainer(tableItems);

		grid.setContainerDataSource(container);
        container.addGeneratedProperty(TABLE_PROPERTY_ID, new ClearTableGenerator(this));
        container.addGeneratedProperty("dependentTables", new DependentTablesGenerator(this));

        grid.addSelectionListener(new TableSelectionListener(this, grid));
		
        grid.setColumns(TABLE_PROPERTY_ID, "dependentTables");
		grid.getColumn(TABLE_PROPERTY_ID).setHeaderCaption(messages.getMessage("SelectTablesForMappingPanel.table"));
        grid.getColumn(TABLE_PROPERTY_ID).setExpandRatio(1);
		grid.getColumn("dependentTables").setHeaderCaption(messages.getMessage("SelectTablesForMappingPanel.dependentTables"));
        grid.getColumn("dependentTables").setExpandRatio(3);
		
        return grid;
	}

	/**
	 * Returns a lazy Guava view: each name is looked up with findEntityByTable only when the view
	 * is iterated, and names with no matching row appear as null elements.
	 */
	Collection<MappingEntity> toMappingEntities(Collection<String> tableNames) {
		return Collections2.transform(tableNames, new TableToEntityFunction(this));
	}

	/**
	 * Reverse lookup: collects the rows whose own dependent-table list names the given entity's
	 * table, compared with AttributeNameMatcher; e.g. if row B lists A's table, the result for A
	 * is [B]. Only rows that pass the current name filter are searched, since getItemIds returns
	 * the filtered list.
	 */
	List<MappingEntity> findDependentEntities(MappingEntity entity) {
		List<MappingEntity> result = new ArrayList<>();

		@SuppressWarnings("unchecked")
		List<MappingEntity> visible = (List<MappingEntity>) tableItems.getItemIds();

		for (MappingEntity me : visible) {
			if (me.getDependentTables().stream().anyMatch(t -> AttributeNameMatcher.matches(t, entity.getTable()))) {
				result.add(me);
			}
		}

		return result;
	}

	/**
	 * Returns the first row that passes the filter and whose table matches by
	 * AttributeNameMatcher, or null when none does.
	 */
	@Nullable
	MappingEntity findEntityByTable(@Nullable String tableName) {
		@SuppressWarnings("unchecked")
		List<MappingEntity> visible = (List<MappingEntity>) tableItems.getItemIds();

		for (MappingEntity entity : visible) {
			if (AttributeNameMatcher.matches(entity.getTable(), tableName)) {
				return entity;
			}
		}

		return null;
	}

	public DataStore getSchema() {
		return schema;
	}
	
	/**
	 * Builds the top bar: the settings, show-tables and select-all buttons, then a name filter box
	 * whose changes go to TableFilterListener. The method-reference listeners are cast to an
	 * intersection with Serializable so that the listener objects are serializable.
	 */
	private Component createTopButtonsPanel() {
		CssLayout buttonsPanel = new CssLayout();
		buttonsPanel.setHeightUndefined();

		HorizontalLayout buttonsLayout = new HorizontalLayout();
		buttonsLayout.addStyleName("select-buttons-right-panel");
		buttonsLayout.setSpacing(true);
		buttonsPanel.addComponent(buttonsLayout);

		settingsButton = new StudioButton(messages.getMessage("SelectTablesForMappingPanel.settings"));
		settingsButton.addClickListener((Button.ClickListener & Serializable) this::handleSettingsClick);
		buttonsLayout.addComponent(settingsButton);

		Button showTableButton = new StudioButton(messages.getMessage("SelectTablesForMappingPanel.showTables"));
		showTableButton.addClickListener(new ShowTablesClickListener(this));
		buttonsLayout.addComponent(showTableButton);
		
		selectAllButton = new StudioButton(FontAwesome.CHECK_SQUARE_O);
		selectAllButton.setCaption(messages.getMessage("SelectTablesForMappingPanel.selectAll"));
		selectAllButton.addClickListener((Button.ClickListener & Serializable) this::toggleSelectAll);
		buttonsLayout.addComponent(selectAllButton);

		HorizontalLayout filterLayout = new HorizontalLayout();
		filterLayout.setSpacing(true);
		buttonsPanel.addComponent(filterLayout);

		Label tableFilterNameLabel = new Label(messages.getMessage("SelectTablesForMappingPanel.tableNameFilter"));
		tableFilterNameLabel.setWidthUndefined();
		filterLayout.addComponent(tableFilterNameLabel);
		filterLayout.setComponentAlignment(tableFilterNameLabel, Alignment.MIDDLE_LEFT);

		TextField filterTextField = new TextField();
		filterTextField.setWidth(100, Unit.PIXELS);
		filterTextField.addValueChangeListener(new TableFilterListener(this));
		filterLayout.addComponent(filterTextField);
		
		return buttonsPanel;
	}

	/**
	 * The icon also carries state: toggleSelectAll compares it with CHECK_SQUARE_O to choose
	 * between select and deselect, so caption and icon change together; true means the next click
	 * selects all.
	 */
	private void updateSelectAllButton(boolean select) {
		selectAllButton.setCaption(select ? messages.getMessage("SelectTablesForMappingPanel.selectAll") : messages.getMessage("SelectTablesForMappingPanel.deselectAll"));
		selectAllButton.setIcon(select ? FontAwesome.CHECK_SQUARE_O : FontAwesome.SQUARE_O);
	}
	
	/**
	 * Opens the mapping settings dialog on the backend's current settings; applying stores the new
	 * options in the backend and refreshes the settings button highlight.
	 */
	private void openSettings() {
		MappingSettingsDialog dialog = new MappingSettingsDialog(app, backend.getSettings());

		dialog.setApplyHandler(options -> {
			backend.setSettings(options);
			updateInheritedColor();
			return true;
		});

        app.showDialog(dialog);
	}
	
	/**
	 * Refuses with a warning when no row is selected. Otherwise it passes new MappingEntity
	 * objects filled by copyFrom to backend.prepareEntities, not the grid's own rows; on an SQL or
	 * validation error it shows the message, returns false and keeps the previous resultEntities.
	 */
	@Override
	public boolean validate() {
		if (grid.getSelectedRows().isEmpty()) {
			app.showWarning(messages.getMessage("SelectTablesForMappingPanel.selectedEntitiesIsEmpty"));
			return false;
		}
		
		List<MappingEntity> copiedSelection = copySelectedEntities();
		
		List<MappingEntity> resultEntities = Collections.emptyList();
		try {
			resultEntities = backend.prepareEntities(copiedSelection);
		} catch (SQLException e) {
			app.showError("SQLException", e.getMessage());
			return false;
		} catch (Validator.InvalidValueException e) {
			app.showError("Validation Error", e.getMessage());
			return false;
		}

		// Only a successful prepare replaces the stored result.
		this.resultEntities = resultEntities;
		
		return true;
	}

	@Override
	public void refresh() {
		updateInheritedColor();
	}

	/**
	 * Marks the settings button with studio-inherited-color while the backend holds non-empty
	 * settings and removes the style when they are null or empty; does nothing before the button
	 * exists.
	 */
	private void updateInheritedColor() {
		if (settingsButton != null) {
			boolean tmp = backend.getSettings() == null || backend.getSettings().isEmpty();
			if (tmp) {
				settingsButton.removeStyleName("studio-inherited-color");
			} else {
				settingsButton.addStyleName("studio-inherited-color");
			}
		}
	}
	
	public List<MappingEntity> getResultEntities() {
		return resultEntities;
	}
	
	/**
	 * Selected ids that are not MappingEntity are skipped, and the order follows
	 * grid.getSelectedRows().
	 */
	public List<MappingEntity> copySelectedEntities() {
		List<MappingEntity> copies = new ArrayList<>();
		
		for (Object itemId : grid.getSelectedRows()) {
			if (itemId instanceof MappingEntity) {
				MappingEntity me = (MappingEntity) itemId;
				copies.add(new MappingEntity().copyFrom(me));
			}
		}
		return copies;
	}

	/**
	 * Shows the store name when that field exists and the schema names from its DB properties,
	 * then passes the store to the backend.
	 */
	public void setSchema(@Nonnull DataStore schema) {
		this.schema = schema;
		if (dataStoreField != null) {
			dataStoreField.setValue(schema.toString());
		}
		schemaField.setValue(DbManager.getSchemaNames(schema.getDbProperties()));
		
		backend.setDataStore(schema);
	}
	
	/**
	 * Shows a compact progress dialog, then loads on the executor thread with isTableAllowed as
	 * the filter. Every UI change goes through app.accessSynchronously because the task runs
	 * outside the UI thread. A slow result offers Skip, which shows the tables with their
	 * dependent lists cleared, or Wait, which reloads with loadComplete true; a result that is not
	 * slow is shown at once. The finally block closes the dialog both on success and after an
	 * SQLException.
	 */
	void loadTables(boolean loadComplete) {
		OptionsDialog optionDialog = app.openDialog("", null);
		optionDialog.setWidth(300, Unit.PIXELS);;
		optionDialog.setCloseOnAction(false);
		optionDialog.enableCompactMode();

		executor.submit(() -> {
			try {
				TableLoadResult result = backend.loadTables(this::isTableAllowed, loadComplete);
				if (result.isSlow()) {
					// Splits the load time in milliseconds into whole hours, minutes and seconds
					// by subtracting each unit in turn; e.g. 3,725,000 ms gives 1 h, leaves
					// 125,000 ms for 2 min, then 5,000 ms for 5 sec, and leftover milliseconds are
					// dropped.
					long executionTime = result.getLoadTime();
					long hours = TimeUnit.MILLISECONDS.toHours(executionTime);
					executionTime -= TimeUnit.HOURS.toMillis(hours);
					long minutes = TimeUnit.MILLISECONDS.toMinutes(executionTime);
					executionTime -= TimeUnit.MINUTES.toMillis(minutes);
					long seconds = TimeUnit.MILLISECONDS.toSeconds(executionTime);
					String timeMessage = String.format("%d h %d min %d sec", hours, minutes, seconds);
					app.accessSynchronously(() -> app.showOptionDialog(messages.getMessage("SelectTablesForMappingPanel.slowLoadingTablesTitle"),
							messages.format("SelectTablesForMappingPanel.slowLoadingTablesMsg", timeMessage),
							new String[]{messages.get(Messages.Common.SKIP), messages.get(Messages.Common.WAIT)},
							buttonId -> {
								// Index 0 is Skip and 1 is Wait, matching the order of the label
								// array.
								if (buttonId == 0) {
									// With every dependent list cleared, the dependent-tables
									// column shows blank and selecting or deselecting a row
									// carries over to no other row.
									result.getEntities().forEach(me -> me.getDependentTables().clear());
									addVisibleTables(result.getEntities());
								} else if (buttonId == 1){
									// Starts a new load on the same executor, which opens its own
									// progress dialog, while this task's finally closes the
									// current one.
									loadTables(true);
								}
							}));
				} else {
					app.accessSynchronously(() -> addVisibleTables(result.getEntities()));
				}
			} catch (SQLException e) {
				logger.error("SQLException", e);
				app.accessSynchronously(() -> app.showError("SQLException", e.getMessage()));
			} finally {
				app.accessSynchronously(() -> {
					optionDialog.disableCompactMode();
                    optionDialog.close();
                });
			}
		});
	}

	/**
	 * Replaces the existing items, and rechecks each table against isTableAllowed.
	 */
	private void addVisibleTables(List<MappingEntity> entities) {
		tableItems.removeAllItems();
		for (MappingEntity e : entities) {
			if (isTableAllowed(e.getTable())) {
				tableItems.addItem(e);
			}
		}

		// The old selection referred to rows that were just removed, so it is reset before the
		// rows are sorted by the bean property "table" and the select-all button is set back to
		// select.
		grid.getSelectionModel().reset();
		grid.sort("table");
		grid.addStyleName("show-tables-mode");
		updateSelectAllButton(true);
	}

	// a table is offered only if no entity, join table or non-model setting of any project already covers it
	private boolean isTableAllowed(String table) {
		// Blank or null names are never offered.
		if (StringUtils.isBlank(table)) {
			return false;
		}

		// Checks the current project's entities in this schema, both their own tables and the join
		// tables their attributes name.
		for (Entity entity : project.getEntities(schema)) {
			if (AttributeNameMatcher.matches(table, entity.getTable())) {
				return false;
			}

			for (EntityAttribute attribute : entity.getAttributes()) {
				JoinTable joinTable = attribute.getJoinTable();
				if (joinTable != null && AttributeNameMatcher.matches(table, joinTable.getName())) {
					return false;
				}
			}
		}

		for (BaseProject p : project.getAllProjects()) {
			// Exact non-model names are compared with the table lower-cased, while the prefix test
			// lower-cases both the normalized table and the prefix; e.g. prefix "Tmp_" rejects a
			// table whose normalized name is "TMP_ORDERS".
			if (p.getNonModelTables().stream().anyMatch(t -> AttributeNameMatcher.matches(t, table.toLowerCase()))) {
				return false;
			}

			String nonModelPrefixTable = p.getNonModelPrefixTable();
			if (nonModelPrefixTable != null &&
					AttributeNameMatcher.normalize(table).toLowerCase().startsWith(nonModelPrefixTable.toLowerCase())) {
				return false;
			}

			// Each project's entities are looked up by this schema's name, so schema must already
			// be set.
			for (BaseEntity entity : p.getEntities(schema.getName())) {
				if (AttributeNameMatcher.matches(table, entity.getTable())) {
					return false;
				}
			}
		}

		return true;
	}

	private void handleSettingsClick(Button.ClickEvent event) {
		openSettings();
	}

	/**
	 * Selects or deselects every row that passes the filter, choosing by the button's current
	 * icon, then flips the button; returns without change unless the grid uses multi selection.
	 * The change also triggers TableSelectionListener and its dependent-row cascade.
	 */
	private void toggleSelectAll(Button.ClickEvent event) {
		Grid.SelectionModel sm = grid.getSelectionModel();
		if (!(sm instanceof Grid.MultiSelectionModel))
			return;

		if (selectAllButton.getIcon() == FontAwesome.CHECK_SQUARE_O) {
			((Grid.MultiSelectionModel) sm).select(tableItems.getItemIds());
			updateSelectAllButton(false);
		}
		else {
			((Grid.MultiSelectionModel) sm).deselect(tableItems.getItemIds());
			updateSelectAllButton(true);
		}
	}
}
