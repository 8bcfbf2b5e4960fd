/*
 * Wizard step that shows generated update scripts: a table of script names above an SQL code
 * editor. Both are fed from one IndexedContainer whose items hold a name and a source. refresh
 * asks the ScriptGenerator for scripts only when none are cached, loads them into the container,
 * and clears the selection and the editor. validate empties the cache, so the next refresh
 * generates the scripts again. Names passed to markAsDebug are kept in a set that
 * getNonDebugScripts uses to leave those scripts out.
 */
package com.telsaria.studio.ui.scripts;

import com.telsaria.studio.backend.database.ScriptGenerator;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.dbfirst.WizardStep;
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

public class ScriptsPanel extends VerticalLayout implements WizardStep {

    private List<MappingEntity> entities;
    /**
     * Maps script name to source in insertion order; an empty map tells refresh to generate the
     * scripts.
     */
    private Map<String, String> scripts = new LinkedHashMap<>();

    private ScriptGenerator scriptService;

    IndexedContainer container;
    private final Messages messages;
    private final App app;
    CodeEditor editor;
    private Table scriptsTable;
    /**
     * Names passed to markAsDebug; nothing in this class removes them.
     */
    private Set<String> debugScripts = new HashSet<>();

    public ScriptsPanel(ScriptGenerator scriptService, Messages messages, App app) {
        this.scriptService = scriptService;
        this.messages = messages;
        this.app = app;

        setSizeFull();
        setMargin(true);
        setSpacing(true);

        VerticalSplitPanel splitPanel = new VerticalSplitPanel();
        splitPanel.setCaption(messages.getMessage("ScriptsPanel.updateScripts"));

        splitPanel.setSizeFull();
        splitPanel.setFirstComponent(createScriptsTable());
        splitPanel.setSecondComponent(createEditorLayout());
        addComponent(splitPanel);
        setExpandRatio(splitPanel, 1);
    }

    private VerticalLayout createEditorLayout() {
        VerticalLayout layout = new VerticalLayout();
        layout.setSizeFull();
        layout.setSpacing(true);
        layout.setMargin(true);
        editor = new CodeEditor();
        editor.setCaption(messages.getMessage("ScriptsPanel.scriptSource"));
        editor.setMode(AceMode.sql);
        editor.setSizeFull();
        editor.setImmediate(true);
        // The editor starts read-only with its gutter hidden.
        setEditorReadOnly(true);
        layout.addComponent(editor);
        return layout;
    }

    /**
     * The gutter is shown only while the editor can be edited.
     */
    void setEditorReadOnly(boolean readOnly) {
        editor.setReadOnly(readOnly);
        editor.setShowGutter(!readOnly);
    }

    /**
     * A read-only field rejects setValue, so the editor is unlocked for the write and then
     * restored to its earlier state. The edit history is reset so undo cannot bring back text from
     * an earlier script.
     */
    final void setEditorValue(String value) {
        boolean readOnly = editor.isReadOnly();
        setEditorReadOnly(false);
        editor.setValue(value);
        editor.resetEditHistory();
        setEditorReadOnly(readOnly);
    }

    private Table createScriptsTable() {
        scriptsTable = new Table();
        scriptsTable.setSizeFull();
        scriptsTable.setImmediate(true);
        scriptsTable.setSelectable(true);

        container = new IndexedContainer();
        // Both properties default to empty strings. Only name is shown in the table; source is
        // read when a row is selected and by the script getters.
        container.addContainerProperty("name", String.class, "");
        container.addContainerProperty("source", String.class, "");

        scriptsTable.setContainerDataSource(container);

        scriptsTable.setVisibleColumns("name");
        scriptsTable.setColumnHeaders("name");

        scriptsTable.addValueChangeListener(new ScriptSelectListener(this));

        scriptsTable.setCellStyleGenerator(new ScriptStyleGenerator(this));

        return scriptsTable;
    }

    public boolean isDebug(String scriptFile) {
        return debugScripts.contains(scriptFile);
    }

    @Override
    public boolean validate() {
        // the scripts are generated again on the next refresh
        scripts.clear();
        return true;
    }

    /**
     * Returns whatever the container gives for the current selection, which is a null id when no
     * row is selected.
     */
    @Nullable
    public Item getSelectedItem() {
        Object itemId = scriptsTable.getValue();
        return container.getItem(itemId);
    }

    @Override
    public void refresh() {
        try {
            if (scripts.isEmpty()) {
                // A map set through setScripts, or kept from an earlier refresh, is shown again
                // without being regenerated.
                scripts = scriptService.generateUpdateScripts(entities);
            }
            container.removeAllItems();
            int i = 0;
            for (Map.Entry<String, String> entry : scripts.entrySet()) {
                // Item ids are consecutive integers from 0 in map order; for example, two scripts
                // become items 0 and 1.
                Item item = container.addItem(i++);
                FormHelper.setPropertyValue(item.getItemProperty("name"), entry.getKey());
                FormHelper.setPropertyValue(item.getItemProperty("source"), entry.getValue());
            }
            scriptsTable.setValue(null);
            setEditorValue("");
        } catch (SQLException e) {
            // The exception can only come from generation, before the container is cleared, so the
            // table keeps its earlier rows.
            app.showErrorNotification("SQLException", e.getMessage());
        }
    }

    public void setEntities(List<MappingEntity> entities) {
        this.entities = entities;
    }

    public List<MappingEntity> getEntities() {
        return entities;
    }

    public void setScripts(Map<String, String> scripts) {
        this.scripts = scripts;
    }

    public Map<String, String> getScripts() {
        return scripts;
    }

    /**
     * Reads the container rather than the scripts map, so it returns the sources as they are
     * stored in the container's items and skips any name marked as debug.
     */
    public Map<String, String> getNonDebugScripts() {
        Map<String, String> map = new LinkedHashMap<>();
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            String name = (String) item.getItemProperty("name").getValue();
            if (!isDebug(name)) {
                String source = (String) item.getItemProperty("source").getValue();
                map.put(name, source);
            }
        }
        return map;
    }

    /**
     * Every row's name and source in container order; two rows with the same name would leave one
     * entry holding the later source.
     */
    public Map<String, String> getAllScripts() {
        Map<String, String> map = new LinkedHashMap<>();
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            String name = (String) item.getItemProperty("name").getValue();
            String source = (String) item.getItemProperty("source").getValue();
            map.put(name, source);
        }
        return map;
    }

    public void markAsDebug(String scriptName) {
        debugScripts.add(scriptName);
        // The table is repainted so that its cell styles are worked out again for the newly marked
        // script.
        scriptsTable.markAsDirtyRecursive();
    }
}
