/*
 * Panel that lists the update scripts generated for the mapped entities and shows the selected
 * script's SQL in an editor that starts read-only. activate asks DbMappingManager for scripts only
 * when the cached updates map is empty, then reloads the table container, clears the selection and
 * blanks the editor. ScriptSelectListener and ScriptStyleGenerator are given the panel itself.
 * commit empties the cache, so the next activate regenerates the scripts.
 */
package com.telsaria.studio.ui.dbfirst.scripts;

import com.telsaria.studio.backend.dbfirst.DbMappingManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.dbfirst.GenerateModelPanel;
import com.telsaria.studio.ui.scripts.ScriptSelectListener;
import com.telsaria.studio.ui.scripts.ScriptStyleGenerator;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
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

public class ScriptsPanel extends VerticalLayout implements GenerateModelPanel {
    private List<MappingEntity> entities;
    private DbMappingManager dbMappingManager;
    /**
     * Script name mapped to SQL source. After the first successful activate it holds whatever map
     * generateUpdates returned, and the table rows follow its iteration order.
     */
    private Map<String, String> updates = new LinkedHashMap<>();

    public IndexedContainer container;
    private final Messages msg;
    private final App app;
    public CodeEditor codeEditor;
    private Table table;
    /**
     * Names recorded through addExecutedScript. Nothing here clears it, so it persists across
     * activate and commit.
     */
    private Set<String> executedScripts = new HashSet<>();

    public ScriptsPanel(DbMappingManager dbMappingManager, Messages msg, App app) {
        this.dbMappingManager = dbMappingManager;
        this.msg = msg;
        this.app = app;

        setSizeFull();
        setMargin(true);
        setSpacing(true);

        VerticalSplitPanel vSplit = new VerticalSplitPanel();
        vSplit.setCaption(msg.get("ScriptsPanel.updateScripts"));
        vSplit.setSizeFull();
        vSplit.setFirstComponent(createUpdatesTable());
        vSplit.setSecondComponent(createSourcePanel());
        addComponent(vSplit);
        setExpandRatio(vSplit, 1f);
    }

    private VerticalLayout createSourcePanel() {
        VerticalLayout content = new VerticalLayout();
        content.setSizeFull();
        content.setSpacing(true);
        content.setMargin(true);

        codeEditor = new CodeEditor();
        codeEditor.setCaption(msg.get("ScriptsPanel.scriptSource"));
        codeEditor.setMode(AceMode.sql);
        codeEditor.setSizeFull();
        codeEditor.setImmediate(true);
        setCodeReadOnly(true);
        content.addComponent(codeEditor);

        return content;
    }

    public void setCodeReadOnly(boolean readOnly) {
        codeEditor.setReadOnly(readOnly);
        // The gutter is shown only while the editor is editable.
        codeEditor.setShowGutter(!readOnly);
    }

    public void setSource(String source) {
        boolean readonly = codeEditor.isReadOnly();
        // The editor is made writable for the update and then returned to its previous state,
        // since Vaadin rejects setValue on a read-only field.
        setCodeReadOnly(false);
        codeEditor.setValue(source);
        // Clearing the history stops undo from bringing back the previously shown script.
        codeEditor.resetEditHistory();
        setCodeReadOnly(readonly);
    }

    private Table createUpdatesTable() {
        table = new Table();
        table.setSizeFull();
        table.setImmediate(true);
        table.setSelectable(true);

        container = new IndexedContainer();
        container.addContainerProperty("name", String.class, "");
        // Only "name" is shown; "source" stays hidden and is read through the container by the
        // getters below.
        container.addContainerProperty("source", String.class, "");
        table.setContainerDataSource(container);
        table.setVisibleColumns("name");
        table.setColumnHeaders("name");
        table.addValueChangeListener(new ScriptSelectListener(this));
        table.setCellStyleGenerator(new ScriptStyleGenerator(this));

        return table;
    }

    /**
     * Matches by name, so two scripts with the same name share one executed status.
     */
    public boolean scriptExecuted(String scriptName) {
        return executedScripts.contains(scriptName);
    }

    @Override
    public boolean commit() {
        // Clearing the cache makes the next activate regenerate the scripts from the current
        // entities.
        updates.clear();
        return true;
    }

    @Nullable
    public Item getSelectedScript() {
        // When no row is selected the id is null, and the result may be null, as the annotation
        // marks.
        Object itemId = table.getValue();
        return container.getItem(itemId);
    }

    @Override
    public void activate() {
        try {
            // Scripts are generated only when the cache is empty. A map preloaded with setUpdates
            // is shown as is, and an empty generated map causes generation again on every
            // activate.
            if (updates.isEmpty()) {
                updates = dbMappingManager.generateUpdates(entities);
            }
            container.removeAllItems();
            // Item ids are 0, 1, 2 … in map order.
            int i = 0;
            for (Map.Entry<String, String> entry : updates.entrySet()) {
                Item item = container.addItem(i++);
                FormHelper.setPropertyValue(item.getItemProperty("name"), entry.getKey());
                FormHelper.setPropertyValue(item.getItemProperty("source"), entry.getValue());
            }

            // Clearing the selection and the editor stops the editor from showing the source of a
            // row that was just removed.
            table.setValue(null);
            setSource("");
        } catch (SQLException e) {
            // generateUpdates runs before removeAllItems, so on failure the table keeps its
            // previous rows.
            app.showWrapNotification("SQLException", e.getMessage());
        }
    }

    public void setMappedEntities(List<MappingEntity> entities) {
        this.entities = entities;
    }

    public List<MappingEntity> getMappedEntities() {
        return entities;
    }

    public void setUpdates(Map<String, String> updates) {
        this.updates = updates;
    }

    public Map<String, String> getUpdates() {
        return updates;
    }

    /**
     * Reads the container, which is what the table shows, rather than the updates map, and keeps
     * row order. For example, rows a, b, c with b executed give {a, c}. A repeated name keeps the
     * later row's source.
     */
    public Map<String, String> getUnappliedScripts() {
        Map<String, String> updates = new LinkedHashMap<>();

        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            String scriptName = (String) item.getItemProperty("name").getValue();

            if (!scriptExecuted(scriptName)) {
                updates.put(scriptName, (String) item.getItemProperty("source").getValue());
            }
        }

        return updates;
    }

    /**
     * Same as above, but includes every row whether executed or not.
     */
    public Map<String, String> getAllScripts() {
        Map<String, String> updates = new LinkedHashMap<>();

        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            String scriptName = (String) item.getItemProperty("name").getValue();
            updates.put(scriptName, (String) item.getItemProperty("source").getValue());
        }

        return updates;
    }

    public void addExecutedScript(String scriptName) {
        executedScripts.add(scriptName);
        // Marking the table dirty makes it repaint, so the style generator is asked again about
        // every row.
        table.markAsDirtyRecursive();
    }
}
