/*
 * Shows database update scripts in a multi-select table, with a status column and a read-only SQL
 * editor below it for the selected row. setScripts takes the new scripts and the excluded and
 * manual lists from the project settings and loader, then refreshTable rebuilds the container from
 * four sources: new, excluded, manual and on-disk updates. Selection changes go through
 * updateButtonsAndCodeEditor, which picks the editor text and enables the remove, exclude and
 * include buttons. Those actions move script names between the scripts, excludeScripts and
 * manualScripts maps and then rebuild the table. A finished Gradle "updateDb" task reloads
 * everything, and the constructor's event registration is undone by disposePage.
 */
package com.telsaria.studio.ui.dbupdates;

import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ed.ddl.AbstractDdlGenerator;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.settings.ProjectStudioSettings;
import com.telsaria.studio.common.IdeIntegration;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.GradleTaskEvent;
import com.telsaria.studio.common.model.DbScript;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.InputDialog;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.dbupdate.IncludeSelectedClickListener;
import com.telsaria.studio.ui.dbupdate.NewScriptClickListener;
import com.telsaria.studio.ui.dbupdate.RemoveSelectedClickListener;
import com.telsaria.studio.ui.dbupdate.ScriptSelectionListener;
import com.telsaria.studio.ui.dbupdate.ScriptSourceListener;
import com.telsaria.studio.ui.dbupdate.ScriptStyleGenerator;
import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;

public class DbUpdateScriptsPanel extends VerticalLayout implements DbUpdateDesignPanel {
    /**
     * Id of the generated status column; it is never a container property, and the new-scripts
     * filter reports that it applies to this id.
     */
    private static final String STATUS = "_STATUS_";
    /**
     * Status texts for rows found in the manual or excluded maps; the other status texts are
     * literals in StatusColumnGenerator.
     */
    private static String STATUS_MANUAL = "manual";
    private static String STATUS_EXCLUDED = "excluded";

    private final App app;
    private final Messages msg;
    private final Project project;
    private EventEngine eventEngine;
    private final DdlLoader ddlLoader;
    private final DbManager dbManager;
    private IdeIntegration ide;
    private final ProjectStudioSettings projectStudioSettings;

    /**
     * Maps script name to SQL text for new scripts. Its keys decide the "new" status and
     * itemIsNew, and it stays null until setScripts runs, so selection handling needs setScripts
     * to be called first.
     */
    public Map<String, String> scripts;
    /**
     * Update scripts read through the loader; replaced and sorted by name, descending, only when
     * refreshTable loads data.
     */
    protected List<DbScript> existingUpdates = new ArrayList<>();
    /**
     * Name to source for excluded scripts. The linked map keeps insertion order, and the table
     * lists rows in that order.
     */
    protected Map<String, String> excludeScripts = new LinkedHashMap<>();
    /**
     * Name to source for scripts moved to manual handling; also listed in insertion order.
     */
    protected Map<String, String> manualScripts = new LinkedHashMap<>();
    /**
     * Names the database reports as applied; the status column checks this set before any other,
     * so "applied" wins over every other status.
     */
    public Collection<String> appliedUpdates = new HashSet<>();

    public Table table;
    protected CodeEditor codeEditor;
    public IndexedContainer container;
    protected Button removeSelected;
    protected Button excludeSelected;
    protected Button includeSelected;
    protected Button newUpdateScriptBtn;
    protected Path dbUpdatesPath;
    public CheckBox showOnlyNewScriptsCheck;
    private StudioButton openScriptInIdeBtn;

    public DbUpdateScriptsPanel(App app, Messages msg, Project project,
                                EventEngine eventEngine, DdlLoader ddlLoader,
                                DbManager dbManager, IdeIntegration ide, ProjectStudioSettings projectStudioSettings) {
        this.app = app;
        this.msg = msg;
        this.project = project;
        this.eventEngine = eventEngine;
        this.ddlLoader = ddlLoader;
        this.dbManager = dbManager;
        this.ide = ide;
        this.projectStudioSettings = projectStudioSettings;
        // Needed so onGradleTask receives events; disposePage unregisters it again.
        eventEngine.register(this);
        dbUpdatesPath = ddlLoader.getDbUpdateScriptsPath().normalize();

        setSizeFull();
        setMargin(true);

        StudioPanel mainPanel = new StudioPanel();
        mainPanel.setStyleName("light-bg");
        mainPanel.setSizeFull();
        VerticalLayout content = (VerticalLayout) mainPanel.getContent();
        content.setHeight("100%");
        // The table panel is built first because createButtonsLayout creates the buttons that
        // updateButtonsAndCodeEditor enables and disables.
        content.addComponent(createScriptsTablePanel());
        content.addComponent(createSourceLayout());

        addComponent(mainPanel);
    }

    public Map<String, String> getScripts() {
        return scripts;
    }

    public Map<String, String> getExcludeScripts() {
        return excludeScripts;
    }

    public Map<String, String> getManualScripts() {
        return manualScripts;
    }

    public List<DbScript> getExistingUpdates() {
        return existingUpdates;
    }

    /**
     * Reloads the excluded list for the main database type and project path, and the manual list
     * from the loader. It passes the incoming map through DbUtils with each list, keeps that same
     * map object as scripts, rebuilds with data loaded from disk and the database, then selects
     * the first row.
     */
    public void setScripts(Map<String, String> scripts) {
        excludeScripts = projectStudioSettings.getExcludeScripts(
                project.getMainDbProperties().getType(), project.getPath());
        manualScripts = ddlLoader.getExistingManualScripts();
        DbUtils.removeExcludeScriptsAndStatements(scripts, excludeScripts);
        DbUtils.removeExcludeScriptsAndStatements(scripts, manualScripts);
        this.scripts = scripts;
        refreshTable(true);
        openingFocus();
    }

    private VerticalLayout createSourceLayout() {
        VerticalLayout sourceLayout = new VerticalLayout();
        sourceLayout.setMargin(new MarginInfo(true, false, false, false));
        sourceLayout.setHeight("100%");

        HorizontalLayout captionLayout = new HorizontalLayout();
        captionLayout.setSpacing(true);
        captionLayout.setSizeUndefined();
        sourceLayout.addComponent(captionLayout);

        Label sourceCaption = new Label();
        sourceCaption.setValue(msg.get("DbScriptsManager.scriptSource"));
        sourceCaption.setSizeUndefined();
        captionLayout.addComponent(sourceCaption);

        openScriptInIdeBtn = new StudioButton();
        openScriptInIdeBtn.setHeight("20px");
        openScriptInIdeBtn.setCaption(msg.get("ProjectView.ide"));
        openScriptInIdeBtn.setDescription(msg.get("DbScriptsManager.openInIde"));
        openScriptInIdeBtn.setIcon(FontAwesome.GEARS);
        openScriptInIdeBtn.addStyleName("borderless");
        openScriptInIdeBtn.setVisible(false);
        // Acts only when exactly one row is selected and that row has a sourcePath. Only rows
        // built from on-disk updates get one, so for new, excluded or manual rows the click does
        // nothing.
        openScriptInIdeBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            Object value = table.getValue();
            if (value instanceof Set && ((Set) value).size() == 1) {
                final Item selectedItem = container.getItem(((Set) value).iterator().next());
                if (selectedItem == null) {
                    return;
                }
                Path sourcePath = (Path) selectedItem.getItemProperty("sourcePath").getValue();
                if (sourcePath == null) {
                    return;
                }
                ide.open(sourcePath, 0);
            }
        });
        captionLayout.addComponent(openScriptInIdeBtn);

        codeEditor = new CodeEditor();
        codeEditor.setMode(AceMode.sql);
        codeEditor.setSizeFull();
        codeEditor.addValueChangeListener(new ScriptSourceListener(this));
        setCodeReadOnly(true);
        sourceLayout.addComponent(codeEditor);
        sourceLayout.setExpandRatio(codeEditor, 1f);
        return sourceLayout;
    }

    /**
     * The gutter is shown only while the editor is editable.
     */
    private void setCodeReadOnly(boolean readOnly) {
        codeEditor.setReadOnly(readOnly);
        codeEditor.setShowGutter(!readOnly);
    }

    private Component createScriptsTablePanel() {
        StudioPanel panel = new StudioPanel();
        panel.setSizeFull();
        panel.setStyleName("light");
        VerticalLayout content = (VerticalLayout) panel.getContent();
        content.setSpacing(true);
        content.setSizeFull();

        HorizontalLayout buttonsLayout = createButtonsLayout();
        content.addComponent(buttonsLayout);

        // ScriptsTable formats the modification date column.
        table = new ScriptsTable();

        DebugIdHelper.setDebugId(table, "dbScriptTable");

        table.addStyleName("dbscripts");
        table.setSizeFull();
        table.setImmediate(true);
        table.setSelectable(true);
        table.setMultiSelect(true);
        // These properties only shape the table until refreshTable calls setContainerDataSource
        // with the real container.
        table.addContainerProperty("name", String.class, "");
        table.addGeneratedColumn(STATUS, new StatusColumnGenerator());
        table.addContainerProperty("lastTimeModified", Date.class, "");

        table.setCellStyleGenerator(new ScriptStyleGenerator(this));

        container = new IndexedContainer();
        container.addContainerProperty("name", String.class, "");
        container.addContainerProperty("source", String.class, "");
        // Rows built from the in-memory maps overwrite this default with null, so their date cell
        // renders empty.
        container.addContainerProperty("lastTimeModified", Date.class, new Date(0));
        container.addContainerProperty("relativePath", String.class, "");
        container.addContainerProperty("sourcePath", Path.class, null);

        // Header order matches the visible column order set in refreshTable: name, status, last
        // modification.
        table.setColumnHeaders(new String[]{"name",
                msg.get("DbScriptsManager.status"),
                msg.get("DbScriptsManager.lastModification")});
        table.setColumnWidth("lastTimeModified", 120);
        table.setColumnWidth(STATUS, 120);

        table.addValueChangeListener(new ScriptSelectionListener(this));

        content.addComponent(table);
        content.setExpandRatio(table, 1f);

        return panel;
    }

    /**
     * In multi-select mode the value is a Set of item ids, and an empty Set is treated like null.
     * The non-Set branch handles a single id. The IDE button is hidden first and shown again only
     * for an oversized single selection.
     */
    public void updateButtonsAndCodeEditor(Object value) {
        openScriptInIdeBtn.setVisible(false);
        if (value == null || (value instanceof Set && ((Set) value).isEmpty())) {
            setCodeReadOnly(true);
            removeSelected.setEnabled(false);
            excludeSelected.setEnabled(false);
            includeSelected.setEnabled(false);
            setSource("");
        } else {
            boolean enableRemove;
            boolean enableInclude;

            if (value instanceof Set) {
                Set selected = (Set) value;
                if (selected.size() == 1) {
                    Item item = container.getItem(selected.iterator().next());

                    Path sourcePath = (Path) item.getItemProperty("sourcePath").getValue();

                    String source;
                    try {
                        // 2048 * 1024 is 2,097,152 bytes. Larger files show a message instead of
                        // their source, and the IDE button becomes visible. If Files.size throws
                        // IOException, the stored source is shown instead.
                        if (sourcePath != null && Files.size(sourcePath) > 2048 * 1024) {
                            source = msg.get("DbUpdateScriptsPanel.tooLargeScript");
                            openScriptInIdeBtn.setVisible(true);
                        } else {
                            source = (String) item.getItemProperty("source").getValue();
                        }
                    } catch (IOException e) {
                        source = (String) item.getItemProperty("source").getValue();
                    }
                    setSource(source);
                    // setSource leaves the editor read-only. It becomes editable again only when
                    // the single selected row is a new script.
                    codeEditor.setReadOnly(!itemIsNew(item));
                    codeEditor.setShowGutter(!codeEditor.isReadOnly());
                } else {
                    setSource("");
                }
                // Remove needs every selected row to be new, and include needs every row to be
                // excluded or manual. For example, selecting one new row and one manual row makes
                // both false, so all three buttons end up disabled.
                enableRemove = true;
                enableInclude = true;
                //noinspection ConstantConditions
                for (Object itemId : selected) {
                    if (!itemIsNew(container.getItem(itemId))) {
                        enableRemove = false;
                        break;
                    }
                }

                for (Object itemId : selected) {
                    Item item = container.getItem(itemId);
                    if (!itemIsExclude(item) && !itemIsManual(item)) {
                        enableInclude = false;
                        break;
                    }
                }
            } else {
                Item item = container.getItem(value);
                setSource((String) item.getItemProperty("source").getValue());
                enableRemove = itemIsNew(item);
                enableInclude = itemIsExclude(item) || itemIsManual(item);
                setCodeReadOnly(!enableRemove);
            }
            // Remove also serves all-excluded or all-manual selections, because removeScript
            // deletes from whichever map holds the name.
            removeSelected.setEnabled(enableRemove || enableInclude);
            excludeSelected.setEnabled(enableRemove);
            includeSelected.setEnabled(enableInclude);
        }
    }

    /**
     * All three lookups match the row's name against a map's keys and return false for a null
     * item.
     */
    private boolean itemIsManual(Item item) {
        return item != null && manualScripts.containsKey(item.getItemProperty("name").getValue());
    }

    private boolean itemIsExclude(Item item) {
        return item != null && excludeScripts.containsKey(item.getItemProperty("name").getValue());
    }

    public boolean itemIsNew(Item item) {
        return item != null && scripts.containsKey(item.getItemProperty("name").getValue());
    }

    /**
     * Read-only is lifted so the value can be set. Clearing the edit history stops undo from
     * restoring the previous script's text. The editor always ends read-only, and callers that
     * want it editable change that afterwards.
     */
    private void setSource(String source) {
        setCodeReadOnly(false);
        codeEditor.setValue(source);
        codeEditor.resetEditHistory();
        setCodeReadOnly(true);
    }

    private HorizontalLayout createButtonsLayout() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);

        newUpdateScriptBtn = new StudioButton(msg.get("DbScriptsManager.newUpdateScript"));
        // Creating scripts is blocked while the app is in read-only mode.
        newUpdateScriptBtn.setEnabled(!app.isReadOnlyMode());

        newUpdateScriptBtn.addClickListener(new NewScriptClickListener(this));
        layout.addComponent(newUpdateScriptBtn);

        removeSelected = new StudioButton(msg.get("DbScriptsManager.removeSelected"));
        removeSelected.setEnabled(false);
        removeSelected.addClickListener(new RemoveSelectedClickListener(this));
        removeSelected.setDescription(msg.get("DbScriptsManager.removeSelectedDescr"));
        layout.addComponent(removeSelected);

        excludeSelected = new StudioButton(msg.get("DbScriptsManager.excludeSelected"));
        excludeSelected.setEnabled(false);
        // Dialog option 0 moves the selection to manualScripts and option 1 to excludeScripts. Any
        // other result, such as cancel, changes nothing.
        excludeSelected.addClickListener((Button.ClickListener & Serializable) event -> app.showOptionsDialog(
                msg.get("DbScriptsManager.excludeScript"), msg.get("DbScriptsManager.excludeScriptDescr"),
                new String[]{msg.get("DbScriptsManager.moveToManualScripts"), msg.get("DbScriptsManager.excludeScript"),
                        msg.get(Messages.Common.CANCEL)}, result -> {
                    if (result == 0) {
                        changeScriptStatus(manualScripts);
                    } else if (result == 1) {
                        changeScriptStatus(excludeScripts);
                    }
                }));
        excludeSelected.setDescription(msg.get("DbScriptsManager.excludeSelectedDescr"));
        layout.addComponent(excludeSelected);

        includeSelected = new StudioButton(msg.get("DbScriptsManager.includeSelected"));
        includeSelected.setEnabled(false);
        includeSelected.addClickListener(new IncludeSelectedClickListener(this));
        includeSelected.setDescription(msg.get("DbScriptsManager.includeSelectedDescr"));
        layout.addComponent(includeSelected);

        showOnlyNewScriptsCheck = new CheckBox(msg.get("Show only new scripts"));
        showOnlyNewScriptsCheck.addValueChangeListener(new NewScriptsChangeListener());
        layout.addComponent(showOnlyNewScriptsCheck);
        layout.setComponentAlignment(showOnlyNewScriptsCheck, Alignment.MIDDLE_LEFT);
        return layout;
    }

    /**
     * The filter is switched off during the change and restored afterwards, which reapplies the
     * filter and clears the selection. Rows are copied into the target map before removeScripts
     * deletes them from their old map; the other order would lose the source text. Since
     * removeScript checks scripts first, a new script moves out of scripts into the target.
     */
    private void changeScriptStatus(Map<String, String> scripts) {
        Boolean showOnlyNewScripts = showOnlyNewScriptsCheck.getValue();
        showOnlyNewScriptsCheck.setValue(false);
        Object tableValue = table.getValue();
        excludeScripts(tableValue, scripts);
        removeScripts(tableValue);
        refreshTable(false);
        showOnlyNewScriptsCheck.setValue(showOnlyNewScripts);
    }

    /**
     * Each selected row leaves manualScripts if its name is there, and otherwise leaves
     * excludeScripts. It is then put back into scripts with its current source. The table is
     * rebuilt without re-reading disk or the database.
     */
    public void includeScripts(Object value) {
        if (value == null) {
            return;
        }

        // The selection is copied into a LinkedHashSet so iteration keeps its order; a single
        // non-Set id is wrapped as a one-element set.
        Set items = new LinkedHashSet(value instanceof Set ? (Set) value : Collections.singleton(value));
        //noinspection ConstantConditions
        for (Object id : items) {
            Item item = container.getItem(id);
            Object nameValue = item.getItemProperty("name").getValue();
            if (nameValue instanceof String && manualScripts.containsKey(nameValue)) {
                manualScripts.remove(String.valueOf(nameValue));
            } else {
                excludeScripts.remove(String.valueOf(nameValue));
            }

            scripts.put(String.valueOf(nameValue), String.valueOf(item.getItemProperty("source").getValue()));
        }
        refreshTable(false);
    }

    /**
     * Only copies name and source of each selected row into the given map; removing the rows from
     * their old place is left to the caller.
     */
    private void excludeScripts(Object value, Map<String, String> scripts) {
        if (value == null) {
            return;
        }

        Set items = new LinkedHashSet(value instanceof Set ? (Set) value : Collections.singleton(value));
        //noinspection ConstantConditions
        for (Object id : items) {
            Item item = container.getItem(id);
            scripts.put(String.valueOf(item.getItemProperty("name").getValue()), String.valueOf(item.getItemProperty("source").getValue()));
        }
    }

    private void addUpdateScript() {
        // The proposed name joins the generator's date prefix for the current time with
        // "-99-updateTableName.sql".
        String initialValue = AbstractDdlGenerator.getUpdateScriptDatePrefix(project, Calendar.getInstance().getTime()) + "-99-updateTableName.sql";
        app.showInputDialog(msg.get("DbUpdateScriptsPanel.newUpdateScript"), msg.get("DbUpdateScriptsPanel.setScriptName"),
                initialValue, new InputDialog.Listener() {
                    @Override
                    public boolean onConfirm(String value) {
                        // The whole name must be word characters or hyphens followed by ".sql".
                        // "add-column_2.sql" passes, while "add column.sql" (space) and "a.b.sql"
                        // (extra dot) fail. Returning false reports the rejection to the dialog.
                        if (!Pattern.compile("[\\w\\-]+\\.sql").matcher(value).matches()) {
                            app.showWrapNotification(msg.get("DbUpdateScriptsPanel.incorrectScriptName"));
                            return false;
                        }

                        Boolean showOnlyNewScripts = showOnlyNewScriptsCheck.getValue();
                        // The duplicate lookup scans the table's visible ids, so the filter is
                        // turned off first to let every row, not only new ones, be found.
                        showOnlyNewScriptsCheck.setValue(false);

                        Object sameItemId = getItemIdByScriptName(value);
                        if (sameItemId != null) {
                            app.showWrapNotification(msg.get("DbUpdateScriptsPanel.duplicateScriptName"));
                            showOnlyNewScriptsCheck.setValue(showOnlyNewScripts);
                            return false;
                        }

                        // New scripts start with this placeholder SQL and show up as "new".
                        scripts.put(value, "-- alter table");
                        refreshTable(false);

                        Object newItemId = getItemIdByScriptName(value);
                        if (newItemId != null) {
                            // Clearing the value first makes sure the following set is a real
                            // change, so the selection listener runs for the new row.
                            table.setValue(null);
                            table.setValue(Sets.newHashSet(newItemId));
                        }

                        showOnlyNewScriptsCheck.setValue(showOnlyNewScripts);
                        return true;
                    }
                });
    }

    @Nullable
    private Object getItemIdByScriptName(String scriptName) {
        // Returns the first item whose name equals the given name, or null if none is visible.
        for (Object itemId : table.getItemIds()) {
            Item item = table.getItem(itemId);
            String name = (String) item.getItemProperty("name").getValue();
            if (Objects.equals(name, scriptName)) {
                return itemId;
            }
        }
        return null;
    }

    /**
     * For a Set, each id is removed and selectNext then starts from the last one. Afterwards the
     * editor is emptied and the table value is cleared.
     */
    public void removeScripts(Object value) {
        if (value == null) {
            return;
        }

        if (value instanceof Set) {
            Object lastId = null;
            for (Object id : (Set) value) {
                removeScript(id);
                lastId = id;
            }
            if (lastId != null) {
                // The cast holds because refreshTable gives items consecutive Integer ids.
                selectNext((Integer) lastId);
            }
        } else {
            removeScript(value);
        }
        setSource("");

        table.setValue(null);
    }

    /**
     * The name is removed from the first map that holds it, checked in the order scripts,
     * excluded, manual. An on-disk update in none of them reaches the manual branch and removes
     * nothing there. The container row is removed in every case.
     */
    private void removeScript(Object id) {
        String itemName = String.valueOf(container.getItem(id).getItemProperty("name").getValue());
        if (scripts.containsKey(itemName)) {
            scripts.remove(itemName);
        } else if (excludeScripts.containsKey(itemName)) {
            excludeScripts.remove(itemName);
        } else {
            manualScripts.remove(itemName);
        }
        container.removeItem(id);
    }

    /**
     * Walks up from the given id to the first id that still has an item, and stops at the
     * container's last id. For example, with ids 0 to 5 after removing 2 and 3 from id 3, id 4 is
     * selected. After removing the last row 5, no id is found, so the new last id, 4, is selected.
     */
    private void selectNext(Integer id) {
        int size = container.size();
        if (size == 0) {
            return;
        }
        Integer lastId = (Integer) container.getIdByIndex(size -1);

        while (container.getItem(id) == null && id < lastId) {
            id++;
        }

        if (container.getItem(id) != null) {
            table.select(id);
        } else {
            table.select(lastId);
        }
    }

    /**
     * Does nothing while the database does not exist; an SQLException from the check is rethrown
     * unchecked.
     */
    private void refreshTable(boolean loadData) {
        try {
            if (!dbManager.dbExists()) {
                return;
            }
        } catch (SQLException e) {
            throw new RuntimeException("Cannot check if database exists", e);
        }

        // With loadData the on-disk updates and the applied list are reloaded. Without it, only
        // the in-memory maps and the cached lists are used.
        if (loadData) {

            existingUpdates = ddlLoader.getExistingUpdates();
            Collections.sort(existingUpdates, new Comparator<DbScript>() {
                @Override
                public int compare(DbScript o1, DbScript o2) {
                    return o2.getName().compareTo(o1.getName());
                }
            });

            appliedUpdates = dbManager.getAppliedUpdates();
        }

        // The container is rebuilt from scratch with ids counting up from 0. Rows come in this
        // order: new scripts by name descending, then excluded, then manual in insertion order,
        // then on-disk updates descending. For example, new scripts a, b and c get ids 0 for c, 1
        // for b and 2 for a.
        container.removeAllItems();
        // A one-element array lets the lambda below share and increment the same counter.
        int[] i = {0};
        List<String> scriptNames = new ArrayList<>(scripts.keySet());
        Collections.sort(scriptNames, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o2.compareTo(o1);
            }
        });

        for (String name : scriptNames) {
            Item item = container.addItem(i[0]++);
            FormHelper.setPropertyValue(item.getItemProperty("name"), name);
            FormHelper.setPropertyValue(item.getItemProperty("source"), scripts.get(name));
            // In-memory rows have no date or relative path, and sourcePath keeps its null default,
            // so the IDE button has nothing to open for them.
            FormHelper.setPropertyValue(item.getItemProperty("lastTimeModified"), null);
            FormHelper.setPropertyValue(item.getItemProperty("relativePath"), null);
        }

        BiConsumer<String, String> scriptMapConsumer = (key, value) -> {
            Item item = container.addItem(i[0]++);
            FormHelper.setPropertyValue(item.getItemProperty("name"), key);
            FormHelper.setPropertyValue(item.getItemProperty("source"), value);
            FormHelper.setPropertyValue(item.getItemProperty("lastTimeModified"), null);
            FormHelper.setPropertyValue(item.getItemProperty("relativePath"), null);
        };

        excludeScripts.forEach(scriptMapConsumer);
        manualScripts.forEach(scriptMapConsumer);

        for (DbScript script : existingUpdates) {
            Item item = container.addItem(i[0]++);
            FormHelper.setPropertyValue(item.getItemProperty("name"), script.getName());
            FormHelper.setPropertyValue(item.getItemProperty("source"), script.getSource());
            FormHelper.setPropertyValue(item.getItemProperty("lastTimeModified"), script.getLastTimeModified());
            FormHelper.setPropertyValue(item.getItemProperty("relativePath"), script.getRelativePath());
            FormHelper.setPropertyValue(item.getItemProperty("sourcePath"), script.getSourcePath());
        }

        // Reattaching the container and column list makes the generated status column visible
        // beside the stored ones.
        table.setContainerDataSource(container);
        table.setVisibleColumns(new Object[]{"name", STATUS, "lastTimeModified"});
    }

    @Override
    public void openingFocus() {
        if (table != null) {
            table.focus();
            Collection<?> itemIds = table.getItemIds();
            if (!itemIds.isEmpty()) {
                table.setValue(Sets.newHashSet(itemIds.iterator().next()));
            }
        }
    }

    public void disposePage() {
        eventEngine.unregister(this);
    }

    /**
     * Status order: applied, then new, then excluded, then manual. An on-disk update that has not
     * been applied and is in none of the maps shows "to be deleted".
     */
    private class StatusColumnGenerator implements Table.ColumnGenerator {
        @Override
        public Object generateCell(Table source, Object itemId, Object columnId) {
            Item item = container.getItem(itemId);
            Object scriptName = item.getItemProperty("name").getValue();
            if (appliedUpdates.contains(scriptName)) {
                return "applied";
            } else if (scripts.containsKey(scriptName)) {
                return "new";
            } else if (excludeScripts.containsKey(scriptName)) {
                return STATUS_EXCLUDED;
            } else if (manualScripts.containsKey(scriptName)) {
                return STATUS_MANUAL;
            } else {
                return "to be deleted";
            }
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onGradleTask(GradleTaskEvent event) {
        // Reacts only to the end of a run whose task list includes "updateDb". The reload reads
        // from disk and the database so the applied statuses reflect that run, and it runs through
        // app.accessSynchronously.
        if (Arrays.asList(event.getTask()).contains("updateDb") && !event.isStart()) {
            app.accessSynchronously(new Runnable() {
                @Override
                public void run() {
                    refreshTable(true);
                }
            });
        }
    }

    class ScriptsTable extends Table {

        /**
         * Short date and short time style, one formatter per table instance.
         */
        private DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        @Override
        protected String formatPropertyValue(Object rowId, Object colId, Property property) {
            // Non-null modification dates use the formatter; everything else falls back to Table's
            // default formatting.
            if (colId == "lastTimeModified" && property.getValue() != null) {
                return fmt.format((Date) property.getValue());
            }
            return super.formatPropertyValue(rowId, colId, property);
        }
    }

    /**
     * Checking the box adds a filter that keeps only new rows and clears the selection. Unchecking
     * removes every container filter and rebuilds the table from memory.
     */
    private class NewScriptsChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            boolean value = (Boolean) event.getProperty().getValue();

            if (value) {
                container.addContainerFilter(new Container.Filter() {
                    @Override
                    public boolean passesFilter(Object itemId, Item item) throws UnsupportedOperationException {
                        // Passes rows by name through itemIsNew, without looking at the given
                        // property.
                        return itemIsNew(item);
                    }

                    @Override
                    public boolean appliesToProperty(Object propertyId) {
                        return STATUS.equals(propertyId);
                    }
                });
                table.setValue(null);
            } else {
                container.removeAllContainerFilters();
                refreshTable(false);
            }
        }
    }

    /**
     * Public entry points that hand on to the private create, refresh and selection methods.
     */
    public void createNewScript() {
        addUpdateScript();
    }

    public void reloadTable(boolean loadData) {
        refreshTable(loadData);
    }

    public void updateForSelection(Object value) {
        updateButtonsAndCodeEditor(value);
    }
}
