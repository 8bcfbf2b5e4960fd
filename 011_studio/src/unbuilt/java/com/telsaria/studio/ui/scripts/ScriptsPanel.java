/*
 * Shows named SQL scripts in a selectable table above an SQL code editor that starts read-only.
 * refresh asks the connection provider for scripts for the current entities only when its cached
 * map is empty, then rebuilds the table rows from that map. validate empties the cache, so the
 * next refresh loads the scripts again. Row selection and cell styling go to listener and
 * generator objects that are given this panel. Callers read results back from the table rows
 * through getUnlockedScripts or getAllScripts.
 */
package com.telsaria.studio.ui.scripts;

import com.telsaria.studio.backend.db.DbConnectionProvider;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.generatemodel.PageView;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Item;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.vaadin.aceeditor.AceMode;

public class ScriptsPanel extends VerticalLayout implements PageView {
    private List<Entity> entities;
    private DbConnectionProvider scriptService;

    /**
     * Cache mapping script name to source, in insertion order. refresh queries scriptService only
     * when this map is empty, so scripts supplied through setScripts are shown without a query.
     */
    private Map<String, String> scripts = new LinkedHashMap<>();

    /**
     * Each row has name and source properties and a sequential Integer id assigned by refresh. The
     * getters read from these rows, not from the scripts map.
     */
    IndexedContainer scriptsContainer;
    private final Messages messages;
    private final App app;
    CodeEditor sourceEditor;
    private Table scriptsTable;

    /**
     * Holds the names passed to lockScript. refresh never clears it, so a lock stays in place
     * through reloads.
     */
    private Set<String> lockedNames = new HashSet<>();

    public ScriptsPanel(DbConnectionProvider scriptService, Messages messages, App app) {
        this.scriptService = scriptService;

        this.messages = messages;
        this.app = app;

        setSizeFull();
        setMargin(true);
        setSpacing(true);

        VerticalSplitPanel splitPanel = new VerticalSplitPanel();
        splitPanel.setCaption(messages.getMessage("ScriptsPanel.updateScripts"));
        splitPanel.setSizeFull();

        splitPanel.setFirstComponent(createTable());
        splitPanel.setSecondComponent(createForm());

        addComponent(splitPanel);
        setExpandRatio(splitPanel, 1);
    }

    private VerticalLayout createForm() {
        VerticalLayout layout = new VerticalLayout();
        layout.setSizeFull();
        layout.setSpacing(true);
        layout.setMargin(true);

        sourceEditor = new CodeEditor();
        sourceEditor.setCaption(messages.getMessage("ScriptsPanel.scriptSource"));
        sourceEditor.setMode(AceMode.sql);
        sourceEditor.setSizeFull();
        sourceEditor.setImmediate(true);

        setEditorReadOnly(true);

        layout.addComponent(sourceEditor);
        return layout;
    }

    /**
     * The gutter is hidden while the editor is read-only and shown while it is editable, so both
     * always change together.
     */
    private void setEditorReadOnly(boolean readOnly) {
        sourceEditor.setReadOnly(readOnly);
        sourceEditor.setShowGutter(!readOnly);
    }

    /**
     * A read-only field refuses new values, so read-only is lifted before the value is set. The
     * edit history is then reset so undo can't go back to the previous script, and the earlier
     * read-only state is restored.
     */
    final void setSource(String s) {
        boolean readOnly = sourceEditor.isReadOnly();
        setEditorReadOnly(false);
        sourceEditor.setValue(s);
        sourceEditor.resetEditHistory();
        setEditorReadOnly(readOnly);
    }

    private Table createTable() {
        scriptsTable = new Table();
        scriptsTable.setSizeFull();
        scriptsTable.setImmediate(true);
        scriptsTable.setSelectable(true);

        scriptsContainer = new IndexedContainer();
        scriptsContainer.addContainerProperty("name", String.class, "");
        scriptsContainer.addContainerProperty("source", String.class, "");
        scriptsTable.setContainerDataSource(scriptsContainer);

        // Only the name column is shown; source stays in the container for the editor and the
        // getters.
        scriptsTable.setVisibleColumns("name");
        scriptsTable.setColumnHeaders("name");

        scriptsTable.addValueChangeListener(new ScriptSelectionListener(this));

        scriptsTable.setCellStyleGenerator(new ScriptCellStyleGenerator(this)
        );
        return scriptsTable;
    }

    public boolean isLocked(String name) {
        return lockedNames.contains(name);
    }

    @Override
    public boolean validate() {
        // Dropping the cache makes the next refresh query scriptService again with the current
        // entities.
        scripts.clear();
        return true;
    }

    @Nullable
    public Item getSelectedItem() {
        // Looks up the container row for the table's selected id. The result is marked nullable
        // for the case where no row is selected.
        Object value = scriptsTable.getValue();
        return scriptsContainer.getItem(value);
    }

    @Override
    public void refresh() {
        try {
            // Scripts are loaded before the rows are removed, so if getScripts throws, the table
            // keeps its previous rows and only a notification appears.
            if (scripts.isEmpty())
                scripts = scriptService.getScripts(entities);

            scriptsContainer.removeAllItems();

            int idx = 0;
            for (Map.Entry<String, String> entry : scripts.entrySet()) {
                // Ids run 0, 1, 2 in map order, so a map holding scripts a then b gives row 0 for
                // a and row 1 for b.
                Item item = scriptsContainer.addItem(idx++);

                FormHelper.setPropertyValue(item.getItemProperty("name"), entry.getKey());
                FormHelper.setPropertyValue(item.getItemProperty("source"), entry.getValue());
            }
            // Clearing both the selection and the editor keeps the editor from showing the source
            // of a row that was just removed.
            scriptsTable.setValue(null);
            setSource("");
        } catch (SQLException e) {
            app.showTrayNotificationWithDescription("SQLException", e.getMessage());
        }
    }

    /**
     * The new list is used at the next load only; while scripts is non-empty, refresh keeps the
     * old scripts until validate clears them.
     */
    public void setEntities(List<Entity> entities) {
        this.entities = entities;
    }

    public List<Entity> getEntities() {
        return entities;
    }

    public void setScripts(Map<String, String> scripts) {
        this.scripts = scripts;
    }

    /**
     * Builds the result from the table rows in container order, skipping locked names. Because the
     * rows come from a map, no name appears twice.
     */
    public Map<String, String> getUnlockedScripts() {
        Map<String, String> unlockedScripts = new LinkedHashMap<>();
        for (Object itemId : scriptsContainer.getItemIds()) {
            Item item = scriptsContainer.getItem(itemId);
            String name = (String) item.getItemProperty("name").getValue();
            if (!isLocked(name))
                unlockedScripts.put(name, (String) item.getItemProperty("source").getValue());
        }
        return unlockedScripts;
    }

    public Map<String, String> getAllScripts() {
        Map<String, String> scripts = new LinkedHashMap<>();
        for (Object itemId : scriptsContainer.getItemIds()) {
            Item item = scriptsContainer.getItem(itemId);
            scripts.put((String) item.getItemProperty("name").getValue(),
                    (String) item.getItemProperty("source").getValue());
        }
        return scripts;
    }

    public void lockScript(final String name) {
        lockedNames.add(name);
        // lockedNames is not part of the container, so the table is marked dirty to have its cells
        // redrawn with the new lock state.
        scriptsTable.markAsDirtyRecursive();
    }
}
