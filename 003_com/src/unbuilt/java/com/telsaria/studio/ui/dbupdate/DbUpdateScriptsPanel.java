/*
 * Shows database update scripts in a multi-select table above an SQL editor and lets the user move
 * them between active, manual and excluded stores. reloadTable builds the rows from three
 * name-to-source maps plus the update-script models read from DdlScripts, so loadScripts must set
 * activeScripts before any reload or selection. Each selection change runs updateForSelection,
 * which fills the editor and enables the remove, exclude and include buttons. Those actions edit
 * the maps and rebuild the rows without re-reading the models. Successful backend "updateDb"
 * events trigger a full reload.
 */
package com.telsaria.studio.ui.dbupdate;

import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ed.ddl.DdlScripts;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.ddl.UpdateScriptUtils;
import com.telsaria.studio.backend.meta.MetaService;
import com.telsaria.studio.common.IdeIntegration;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.BackendEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.UpdateScript;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.vaadin.data.Item;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import org.vaadin.aceeditor.AceMode;

public class DbUpdateScriptsPanel extends VerticalLayout implements ScriptsPanel {

    /**
     * Id of the generated status column; it is not a container property, so reloadTable has to
     * list it among the visible columns.
     */
    private static final String statusColumnId = "_STATUS_";
    static String manualStatusText = "manual";
    static String excludedStatusText = "excluded";

    protected Table scriptTable;
    protected CodeEditor sourceEditor;
    /**
     * Holds every row; reloadTable gives the items consecutive Integer ids from 0, and removals
     * leave gaps until the next reload.
     */
    protected IndexedContainer scriptContainer;
    protected Button removeButton;
    protected Button excludeButton;
    protected Button includeButton;
    protected Button newScriptButton;
    final App app;
    final Messages messages;
    private final Project studioConfig;
    private EventEngine backendService;
    private final DdlScripts ddlScripts;
    private final DbManager dbInspector;
    private IdeIntegration fileOpener;
    private final MetaService scriptLoader;
    /**
     * Name-to-source map set only by loadScripts; isActive, reloadTable and removeScriptItem read
     * it, so loadScripts must run before any selection or reload.
     */
    Map<String, String> activeScripts;
    /**
     * Re-read and sorted only on a first-load reload; these are the only rows given a file path
     * and modification date.
     */
    protected List<UpdateScript> scriptModels = new ArrayList<>();
    /**
     * Replaced on each loadScripts; as a LinkedHashMap it keeps insertion order, which is the row
     * order reloadTable uses for these entries.
     */
    protected Map<String, String> manualScripts = new LinkedHashMap<>();
    protected Map<String, String> excludedScripts = new LinkedHashMap<>();
    /**
     * Filled from the database inspector only when reloadTable runs with firstLoad true.
     */
    protected Collection<String> appliedScriptNames = new HashSet<>();
    protected Path scriptsDirectory;
    CheckBox showNewOnlyCheckBox;
    private StudioButton openInIdeButton;

    public DbUpdateScriptsPanel(App app, Messages messages, Project studioConfig, EventEngine backendService, DdlScripts ddlScripts, DbManager dbInspector, IdeIntegration fileOpener, MetaService scriptLoader) {
        this.app = app;
        this.messages = messages;
        this.studioConfig = studioConfig;
        this.backendService = backendService;
        this.ddlScripts = ddlScripts;
        this.dbInspector = dbInspector;
        this.fileOpener = fileOpener;
        this.scriptLoader = scriptLoader;

        // Registration lets onDbUpdateEvent receive backend events; unregister undoes it.
        this.backendService.register(this);

        scriptsDirectory = ddlScripts.getScriptsDir().normalize();

        setSizeFull();
        setMargin(true);

        StudioPanel panel = new StudioPanel();
        panel.setStyleName("light-bg");
        panel.setSizeFull();

        VerticalLayout panelContent = (VerticalLayout) panel.getContent();
        panelContent.setHeight("100%");
        panelContent.addComponent(createTableLayout());
        panelContent.addComponent(createSourceLayout());

        addComponent(panel);
    }

    public Map<String, String> getActiveScripts() {
        return activeScripts;
    }

    public Map<String, String> getManualScripts() {
        return manualScripts;
    }

    public Map<String, String> getExcludedScripts() {
        return excludedScripts;
    }

    public List<UpdateScript> getScriptModels() {
        return scriptModels;
    }

    /**
     * Загружает ручные и исключённые скрипты, убирает их из переданных активных
     * и перезагружает таблицу
     */
    public void loadScripts(Map<String, String> scripts) {
        // каждый раз перезаписываем ручные и исключённые скрипты
        this.manualScripts = scriptLoader.getManualScripts(studioConfig.getMainDbProperties().getType(), studioConfig.getPath());
        this.excludedScripts = ddlScripts.getExcludedScripts();

        DbSchemaManager.removeMatchingScriptLines(scripts, manualScripts);
        DbSchemaManager.removeMatchingScriptLines(scripts, excludedScripts);

        // присваиваем переданные скрипты
        activeScripts = scripts;
        // activeScripts is now the caller's own map object, so later include, remove and move
        // actions change the caller's map as well. The first-load reload also re-reads the script
        // models and applied names before the first row is selected.
        reloadTable(true);
        selectFirstItem();
    }

    private VerticalLayout createSourceLayout() {
        VerticalLayout sourceLayout = new VerticalLayout();
        // A margin on the top edge only separates the editor area from the table above it.
        sourceLayout.setMargin(new MarginInfo(true, false, false, false));
        sourceLayout.setHeight("100%");

        HorizontalLayout topLayout = new HorizontalLayout();
        topLayout.setSpacing(true);
        topLayout.setSizeUndefined();
        sourceLayout.addComponent(topLayout);

        Label label = new Label();
        label.setValue(messages.getMessage("DbScriptsManager.scriptSource"));
        label.setSizeUndefined();
        topLayout.addComponent(label);

        openInIdeButton = new StudioButton();
        openInIdeButton.setHeight("20px");
        openInIdeButton.setCaption(messages.getMessage("ProjectView.ide"));
        openInIdeButton.setDescription(messages.getMessage("DbScriptsManager.openInIde"));
        openInIdeButton.setIcon(FontAwesome.GEARS);
        openInIdeButton.addStyleName("borderless");
        // Stays hidden until updateForSelection finds that a single selected file is too large to
        // show.
        openInIdeButton.setVisible(false);
        // The intersection cast makes the method-reference listener Serializable, because Vaadin
        // serializes components with the session.
        openInIdeButton.addClickListener((Button.ClickListener & Serializable) this::openInIde);
        topLayout.addComponent(openInIdeButton);

        sourceEditor = new CodeEditor();
        sourceEditor.setMode(AceMode.sql);
        sourceEditor.setSizeFull();
        // Fires on every editor value change, including the programmatic ones made by
        // setEditorSource.
        sourceEditor.addValueChangeListener(new ScriptSourceListener(this));
        // The editor starts locked and without a gutter until an active script is selected.
        setEditorReadOnly(true);
        sourceLayout.addComponent(sourceEditor);
        sourceLayout.setExpandRatio(sourceEditor, 1);

        return sourceLayout;
    }

    private void setEditorReadOnly(boolean readOnly) {
        sourceEditor.setReadOnly(readOnly);
        // The gutter is shown only when the editor can be edited, so its visibility marks edit
        // mode.
        sourceEditor.setShowGutter(!readOnly);
    }

    private Component createTableLayout() {
        StudioPanel panel = new StudioPanel();
        panel.setSizeFull();
        panel.setStyleName("light");
        VerticalLayout panelContent = (VerticalLayout) panel.getContent();
        panelContent.setSpacing(true);
        panelContent.setSizeFull();
        panelContent.addComponent(createButtonsLayout());

        scriptTable = new DateTimeTable(this);
        TestIds.setComponentId(scriptTable, "dbScriptTable");
        scriptTable.addStyleName("dbscripts");
        scriptTable.setSizeFull();
        scriptTable.setImmediate(true);
        scriptTable.setSelectable(true);
        // With multi-select on, the table value is a Set of item ids, which is why the handlers
        // check for a Set before treating the value as a single id.
        scriptTable.setMultiSelect(true);
        scriptTable.addContainerProperty("name", String.class, "");
        // StatusColumnGenerator builds the status cell for each row; the status is not stored in
        // the container.
        scriptTable.addGeneratedColumn(statusColumnId, new StatusColumnGenerator(this));
        scriptTable.addContainerProperty("lastTimeModified", Date.class, "");

        scriptTable.setCellStyleGenerator(new ScriptStyleGenerator(this));

        // The container also holds source and path properties that the table never shows; it
        // becomes the table's data source in reloadTable.
        scriptContainer = new IndexedContainer();
        scriptContainer.addContainerProperty("name", String.class, "");
        scriptContainer.addContainerProperty("source", String.class, "");
        // sourcePath defaults to null, so rows built from the three maps have no file and skip the
        // size check in updateForSelection.
        scriptContainer.addContainerProperty("lastTimeModified", Date.class, new Date(0));
        scriptContainer.addContainerProperty("relativePath", String.class, "");
        scriptContainer.addContainerProperty("sourcePath", Path.class, null);

        // The headers follow the visible-column order set in reloadTable: name, status, last
        // modification.
        scriptTable.setColumnHeaders(
                "name",
                messages.getMessage("DbScriptsManager.status"),
                messages.getMessage("DbScriptsManager.lastModification")
        );
        scriptTable.setColumnWidth("lastTimeModified", 120);
        scriptTable.setColumnWidth(statusColumnId, 120);

        // Every selection change is routed to updateForSelection.
        scriptTable.addValueChangeListener(new ScriptSelectionListener(this));
        panelContent.addComponent(scriptTable);
        panelContent.setExpandRatio(scriptTable, 1);

        return panel;
    }

    void updateForSelection(Object selectedItemId) {
        // The button is hidden first, so it appears only when the size check below turns it on.
        openInIdeButton.setVisible(false);
        // A null value and an empty Set both mean nothing is selected.
        if (selectedItemId == null || (selectedItemId instanceof Set && ((Set) selectedItemId).isEmpty())) {
            setEditorReadOnly(true);
            removeButton.setEnabled(false);
            excludeButton.setEnabled(false);
            includeButton.setEnabled(false);
            setEditorSource("");
        } else {
            boolean allActive, allManualOrExcluded;
            if (selectedItemId instanceof Set) {
                Set<Integer> selectedIds = (Set<Integer>) selectedItemId;
                if (selectedIds.size() == 1) {
                    Integer selectedId = selectedIds.iterator().next();
                    Item selectedItem = scriptContainer.getItem(selectedId);

                    String source;
                    // Only rows built from script models carry a path; for other rows it is null
                    // and the in-memory source is shown.
                    Path sourcePath = (Path) selectedItem.getItemProperty("sourcePath").getValue();
                    try {
                        // Не открываем в редакторе файлы более 2МБ
                        if (sourcePath != null && Files.size(sourcePath) > 2097152) {
                            source = messages.getMessage("DbUpdateScriptsPanel.tooLargeScript");
                            openInIdeButton.setVisible(true);
                        } else {
                            source = (String) selectedItem.getItemProperty("source").getValue();
                        }
                    } catch (IOException e) {
                        source = (String) selectedItem.getItemProperty("source").getValue();
                    }
                    setEditorSource(source);
                    // setEditorSource leaves the editor read-only, so it is unlocked here only for
                    // an active script, and the gutter follows that state.
                    sourceEditor.setReadOnly(!isActive(selectedItem));
                    sourceEditor.setShowGutter(!sourceEditor.isReadOnly());
                } else {
                    // With several rows selected, the editor is cleared and stays read-only.
                    setEditorSource("");
                }
                // Both flags start true and any single row can clear them. For example, one active
                // row plus one manual row clears both flags, which disables all three buttons.
                allActive = true;
                allManualOrExcluded = true;
                for (Object id : selectedIds) {
                    Item item = scriptContainer.getItem(id);
                    if (!isActive(item)) allActive = false;
                    if (!isManual(item) && !isExcluded(item)) allManualOrExcluded = false;
                }
            } else {
                // A plain single id takes the same route as a one-element Set, but without the
                // file-size check.
                Item selectedItem = scriptContainer.getItem(selectedItemId);
                setEditorSource((String) selectedItem.getItemProperty("source").getValue());
                allActive = isActive(selectedItem);
                allManualOrExcluded = isManual(selectedItem) || isExcluded(selectedItem);
                setEditorReadOnly(!allActive);
            }
            // Remove needs a selection that is uniformly one kind or the other; exclude needs only
            // active rows; include needs only manual or excluded rows.
            removeButton.setEnabled(allActive || allManualOrExcluded);
            excludeButton.setEnabled(allActive);
            includeButton.setEnabled(allManualOrExcluded);
        }
    }

    /**
     * The three membership checks look up the row's name property in one map each and return false
     * for a null item.
     */
    private boolean isExcluded(Item item) {
        return item != null && excludedScripts.containsKey(item.getItemProperty("name").getValue());
    }

    private boolean isManual(Item item) {
        return item != null && manualScripts.containsKey(item.getItemProperty("name").getValue());
    }

    boolean isActive(Item item) {
        return item != null && activeScripts.containsKey(item.getItemProperty("name").getValue());
    }

    private void setEditorSource(String source) {
        // The editor is unlocked so the value can be written, and its edit history is reset so
        // undo cannot step back into the previous script. It is always left read-only, so callers
        // that want editing unlock it afterwards.
        setEditorReadOnly(false);
        sourceEditor.setValue(source);
        sourceEditor.resetEditHistory();
        setEditorReadOnly(true);
    }

    private HorizontalLayout createButtonsLayout() {
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);

        //создание нового скрипта
        newScriptButton = new StudioButton(messages.getMessage("DbScriptsManager.newUpdateScript"));
        // Disabled when the app is in read-only mode.
        newScriptButton.setEnabled(!app.isReadOnlyMode());
        newScriptButton.addClickListener(new NewScriptClickListener(this));
        buttonsLayout.addComponent(newScriptButton);

        //удаление выбранных скриптов
        removeButton = new StudioButton(messages.getMessage("DbScriptsManager.removeSelected"));
        // Remove, exclude and include start disabled until updateForSelection enables them for a
        // selection.
        removeButton.setEnabled(false);
        removeButton.addClickListener(new RemoveSelectedClickListener(this));
        removeButton.setDescription(messages.getMessage("DbScriptsManager.removeSelectedDescr"));
        buttonsLayout.addComponent(removeButton);

        //исключение выбранного из применения
        excludeButton = new StudioButton(messages.getMessage("DbScriptsManager.excludeSelected"));
        excludeButton.setEnabled(false);
        // A click first asks, through excludeSelected, which store the selection should move to.
        excludeButton.addClickListener((Button.ClickListener & Serializable) this::excludeSelected);
        excludeButton.setDescription(messages.getMessage("DbScriptsManager.excludeSelectedDescr"));
        buttonsLayout.addComponent(excludeButton);

        //включение исключённых и ручных скриптов обратно
        includeButton = new StudioButton(messages.getMessage("DbScriptsManager.includeSelected"));
        includeButton.setEnabled(false);
        includeButton.addClickListener(new IncludeSelectedClickListener(this));
        includeButton.setDescription(messages.getMessage("DbScriptsManager.includeSelectedDescr"));
        buttonsLayout.addComponent(includeButton);

        // выключатель фильтра для показа только новых скриптов
        showNewOnlyCheckBox = new CheckBox(messages.getMessage("Show only new scripts"));
        showNewOnlyCheckBox.addValueChangeListener(new FilterToggleListener(this));
        buttonsLayout.addComponent(showNewOnlyCheckBox);
        buttonsLayout.setComponentAlignment(showNewOnlyCheckBox, Alignment.MIDDLE_LEFT);

        return buttonsLayout;
    }

    /**
     * копирование выбранных в переданное хранилище скриптов с последующим их удалением
     */
    private void moveSelectedTo(Map<String, String> manager) {
        // The filter is turned off for the move and restored afterwards, as
        // RemoveSelectedClickListener also does around its removal.
        Boolean filterState = showNewOnlyCheckBox.getValue();
        showNewOnlyCheckBox.setValue(false);
        Object selectedItemId = scriptTable.getValue();
        // Copying must come before removal, because removeScriptItem deletes the container rows
        // whose name and source are copied. The exclude button is enabled only when every selected
        // row is active, so removeScriptItem takes each name out of activeScripts and the copy
        // stays in the target map.
        copyItemsTo(selectedItemId, manager);
        removeSelected(selectedItemId);
        // Rebuilds the rows from the maps without re-reading the script models or applied names.
        reloadTable(false);
        showNewOnlyCheckBox.setValue(filterState);
    }

    void includeSelected(Object selectedItemId) {
        if (selectedItemId == null) {
            return;
        }
        // A single id is wrapped so both cases share one loop; the LinkedHashSet keeps the
        // selection's iteration order.
        LinkedHashSet<Object> selectedIds = new LinkedHashSet<>(selectedItemId instanceof Set ? (Set<Object>) selectedItemId : Collections.singleton(selectedItemId));
        for (Object id : selectedIds) {
            Item selectedItem = scriptContainer.getItem(id);
            Object newName = selectedItem.getItemProperty("name").getValue();
            // A name found in excludedScripts is removed from there; any other name is removed
            // from manualScripts, even if it is not present there.
            if (newName instanceof String && isExcluded(selectedItem)) {
                // если это исключённый скрипт, удаляем его из исключённых
                excludedScripts.remove(String.valueOf(newName));
            } else {
                // удаляем скрипт из ручных
                manualScripts.remove(String.valueOf(newName));
            }
            activeScripts.put(String.valueOf(newName), String.valueOf(selectedItem.getItemProperty("source").getValue()));
        }
        // The included scripts reappear among the active rows, which reloadTable adds first.
        reloadTable(false);
    }

    private void copyItemsTo(Object selectedItemId, Map<String, String> manager) {
        if (selectedItemId == null) {
            return;
        }
        LinkedHashSet<Object> selectedIds = new LinkedHashSet<>(selectedItemId instanceof Set ? (Set<Object>) selectedItemId : Collections.singleton(selectedItemId));
        for (Object id : selectedIds) {
            Item selectedItem = scriptContainer.getItem(id);
            // An entry with the same name already in the target map is overwritten.
            manager.put(String.valueOf(selectedItem.getItemProperty("name").getValue()),
                    String.valueOf(selectedItem.getItemProperty("source").getValue()));
        }
    }

    final void createNewScript() {
        // The default name is the date prefix for the current time plus a fixed suffix; the input
        // dialog opens with it and is given a ScriptNameValidator built on this panel.
        String scriptName = UpdateScriptUtils.getUpdateScriptDatePrefix(studioConfig, Calendar.getInstance().getTime())
                + "-99-updateTableName.sql";
        app.showInputDialog(messages.getMessage("DbUpdateScriptsPanel.newUpdateScript"),
                messages.getMessage("DbUpdateScriptsPanel.setScriptName"),
                scriptName, new ScriptNameValidator(this));
    }

    /**
     * ищет Id элемента таблицы по имени (если не найден, то возвращает null)
     */
    @Nullable
    Object findItemIdByName(String itemName) {
        // Linear scan in table order that returns the first row whose name equals the argument;
        // Objects.equals lets a null argument match a null name.
        for (Object id : scriptTable.getItemIds()) {
            Item item = scriptTable.getItem(id);
            if (Objects.equals(itemName, item.getItemProperty("name").getValue())) {
                return id;
            }
        }
        return null;
    }

    void removeSelected(Object selectedItemId) {
        if (selectedItemId == null) {
            return;
        }
        // In the Set case, the id iterated last, which is not necessarily the highest, picks the
        // next row to select.
        if (selectedItemId instanceof Set) {
            Integer lastId = null;
            for (Object id : (Set<Object>) selectedItemId) {
                removeScriptItem(id);
                // The ids are Integers because reloadTable adds every item using an int counter.
                lastId = (Integer) id;
            }
            if (lastId != null) {
                selectNearestItem(lastId);
            }
        } else {
            removeScriptItem(selectedItemId);
        }
        // After removal the editor is emptied and the table value is set to null; when that
        // changes the selection, updateForSelection runs through the selection listener.
        setEditorSource("");
        scriptTable.setValue(null);
    }

    private void removeScriptItem(Object selectedItemId) {
        Item selectedItem = scriptContainer.getItem(selectedItemId);
        String itemName = String.valueOf(selectedItem.getItemProperty("name").getValue());
        // The name is removed only from the first map that holds it, checked in the order active,
        // manual, excluded.
        if (activeScripts.containsKey(itemName)) {
            activeScripts.remove(itemName);
        } else if (manualScripts.containsKey(itemName)) {
            manualScripts.remove(itemName);
        } else {
            excludedScripts.remove(itemName);
        }
        // The row is removed but the remaining ids are not renumbered, so gaps stay until the next
        // reload.
        scriptContainer.removeItem(selectedItemId);
    }

    /**
     * выделяет первую существующую позицию в списке начиная с указанной, иначе последнюю
     */
    private void selectNearestItem(Integer id) {
        int size = scriptContainer.size();
        if (size == 0) {
            return;
        }
        // The last row's id is read by index, because ids can have gaps.
        Integer lastId = (Integer) scriptContainer.getIdByIndex(size - 1);
        // Walks upward over gaps. For example, with rows 0, 1, 4 and 5 left, id 3 advances to 4
        // and row 4 is selected; with rows 0 to 4 left and id 5, 5 is not below lastId 4, so the
        // loop stops and row 4 is selected.
        while (scriptContainer.getItem(id) == null && id < lastId) {
            id++;
        }
        if (scriptContainer.getItem(id) != null) {
            scriptTable.select(id);
        } else {
            scriptTable.select(lastId);
        }
    }

    void reloadTable(boolean firstLoad) {
        try {
            // If the database does not exist, the method returns with the table unchanged; a
            // failed check is rethrown as an unchecked exception.
            if (!dbInspector.databaseExists()) {
                return;
            }
        } catch (SQLException e) {
            throw new RuntimeException("Cannot check if database exists", e);
        }

        if (firstLoad) {
            // Models and applied names are fetched only on a first load; every other reload reuses
            // the cached values.
            scriptModels = ddlScripts.getUpdateScripts();
            Collections.sort(scriptModels, new NameDescComparator(this));
            appliedScriptNames = dbInspector.getAppliedScriptNames();
        }
        scriptContainer.removeAllItems();
        // A one-element array lets the lambdas below advance a shared counter, since captured
        // locals must be effectively final.
        final int index[] = {0};
        List<String> orderedActiveScriptNames = new ArrayList<>(activeScripts.keySet());
        // Active names are ordered by ReverseStringComparator; manual and excluded rows keep their
        // map order.
        Collections.sort(orderedActiveScriptNames, new ReverseStringComparator(this));
        orderedActiveScriptNames.forEach((scriptName) -> {
            Item item = scriptContainer.addItem(index[0]++);
            FormHelper.setPropertyValue(item.getItemProperty("name"), scriptName);
            FormHelper.setPropertyValue(item.getItemProperty("source"), activeScripts.get(scriptName));
            // Map-based rows get no modification date or relative path, and sourcePath keeps its
            // null default.
            FormHelper.setPropertyValue(item.getItemProperty("lastTimeModified"), null);
            FormHelper.setPropertyValue(item.getItemProperty("relativePath"), null);
        });

        BiConsumer<String, String> setItemPropertiesFromBackupScript = (scriptName, scriptSource) -> {
            Item item = scriptContainer.addItem(index[0]++);
            FormHelper.setPropertyValue(item.getItemProperty("name"), scriptName);
            FormHelper.setPropertyValue(item.getItemProperty("source"), scriptSource);
            FormHelper.setPropertyValue(item.getItemProperty("lastTimeModified"), null);
            FormHelper.setPropertyValue(item.getItemProperty("relativePath"), null);
        };

        manualScripts.forEach(setItemPropertiesFromBackupScript);
        excludedScripts.forEach(setItemPropertiesFromBackupScript);


        // Model rows come last, so ids follow row order. For example, 2 active, 1 manual, 0
        // excluded and 3 models give ids 0–1, 2 and 3–5.
        for (UpdateScript scriptModel : scriptModels) {
            Item item = scriptContainer.addItem(index[0]++);
            FormHelper.setPropertyValue(item.getItemProperty("name"), scriptModel.getName());
            FormHelper.setPropertyValue(item.getItemProperty("source"), scriptModel.getSource());
            FormHelper.setPropertyValue(item.getItemProperty("lastTimeModified"), scriptModel.getLastTimeModified());
            FormHelper.setPropertyValue(item.getItemProperty("relativePath"), scriptModel.getRelativePath());
            FormHelper.setPropertyValue(item.getItemProperty("sourcePath"), scriptModel.getSourcePath());
        }
        // Re-attaching the container resets the table's columns, so the visible list is set again
        // to show the name, the generated status column and the date, while the source and path
        // properties stay hidden.
        scriptTable.setContainerDataSource(scriptContainer);
        scriptTable.setVisibleColumns(new Object[]{"name", statusColumnId, "lastTimeModified"});
    }

    @Override
    public void selectFirstItem() {
        if (scriptTable != null) {
            scriptTable.focus();
            Collection<?> items = scriptTable.getItemIds();
            if (!items.isEmpty()) {
                Object firstItemId = items.iterator().next();
                // The first id is wrapped in a Set because the table is multi-select.
                scriptTable.setValue(Sets.newHashSet(firstItemId));
            }
        }
    }

    /**
     * Undoes the registration made in the constructor, so backend events stop reaching this panel.
     */
    public void unregister() {
        backendService.unregister(this);
    }

    @Subscribe
    public void onDbUpdateEvent(BackendEvent event) {
        // Only successful events whose actions include "updateDb" trigger a refresh.
        if (Arrays.asList(event.getActions()).contains("updateDb") && !event.isError()) {
            // The reload runs as a RefreshTask passed to app.accessSynchronously with firstLoad
            // true, so the script models and applied names are fetched again.
            app.accessSynchronously(new RefreshTask(this));
        }
    }

    private void excludeSelected(Button.ClickEvent event) {
        app.showOptionDialog(messages.getMessage("DbScriptsManager.excludeScript"),
                messages.getMessage("DbScriptsManager.excludeScriptDescr"), new String[]{
                        messages.getMessage("DbScriptsManager.moveToManualScripts"),
                        messages.getMessage("DbScriptsManager.excludeScript"),
                        messages.get(Messages.Common.CANCEL),
                },
                choice -> {
                    // Index 0 sends the selection to excludedScripts and index 1 sends it to
                    // manualScripts; any other index, including the cancel option at 2, does
                    // nothing.
                    if (choice == 0) {
                        moveSelectedTo(excludedScripts);
                    } else if (choice == 1) {
                        moveSelectedTo(manualScripts);
                    }
                });
    }

    private void openInIde(Button.ClickEvent event) {
        Object selectedItemId = scriptTable.getValue();
        // Acts only when exactly one row is selected; any other selection does nothing.
        if (selectedItemId instanceof Set && ((Set) selectedItemId).size() == 1) {
            Integer selectedId = (Integer) ((Set) selectedItemId).iterator().next();
            Item selectedItem = scriptContainer.getItem(selectedId);
            if (selectedItem == null)
                return;
            Path sourcePath = (Path) selectedItem.getItemProperty("sourcePath").getValue();
            if (sourcePath == null)
                return;
            // The file is opened at position 0 through the IDE integration.
            fileOpener.openFile(sourcePath, 0);
        }
    }
}
