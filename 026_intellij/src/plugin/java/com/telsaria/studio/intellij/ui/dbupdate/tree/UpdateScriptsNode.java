/*
 * Shows the pending database update scripts of one store as a filterable table above a lazily
 * created text editor, and writes the user's choices back on commit. The constructor merges the
 * new, manual and excluded script maps with the file scripts into one list that backs the table
 * model. Selecting a row opens or reuses an editor cached by script name. The include and exclude
 * toolbar actions change row statuses in place. commit then reads every row, copies back any
 * edited editor text, and saves each status group through DdlLoader or the project config.
 */
package com.telsaria.studio.intellij.ui.dbupdate.tree;

import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.DbScript;
import com.telsaria.studio.backend.model.DbScript.Status;
import com.telsaria.studio.backend.model.FileDbScript;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.telsaria.studio.intellij.ui.dbupdate.CreateScriptDialog;
import com.telsaria.studio.intellij.ui.dbupdate.ExcludeScriptDialog;
import com.telsaria.studio.intellij.ui.dbupdate.ScriptsTable;
import com.telsaria.studio.intellij.ui.dbupdate.ScriptsTableModel;
import com.intellij.openapi.actionSystem.ActionToolbarPosition;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorImpl;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.DumbAwareActionButton;
import com.intellij.ui.JBSplitter;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.util.PlatformIcons;
import com.intellij.util.ui.JBUI.Borders;
import com.intellij.util.ui.StatusText;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionListener;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.backend.model.DbScript.Status.APPLIED;
import static com.telsaria.studio.backend.model.DbScript.Status.EXCLUDED;
import static com.telsaria.studio.backend.model.DbScript.Status.MANUAL;
import static com.telsaria.studio.backend.model.DbScript.Status.NEW;
import static com.telsaria.studio.backend.model.DbScript.Status.TO_BE_DELETED;

public class UpdateScriptsNode extends AbstractScriptNode {

    /**
     * List built once in the constructor; getNewScriptsCount and isEmpty read it rather than the
     * model's current rows.
     */
    private final List<DbScript> dbScripts;

    private JPanel mainPanel;
    private JBCheckBox newScriptsCheckBox;
    private JBSplitter splitter;
    /**
     * Editors keyed by script name, so two rows with the same name would share one editor; dispose
     * releases them all.
     */
    private Map<String, TextEditor> textEditors = new HashMap<>();
    private ScriptsTableModel model;
    /**
     * Package-private so the nested include and exclude actions can read the selection through
     * their outer reference.
     */
    ScriptsTable table;
    /**
     * Shows only NEW rows when the checkbox is ticked.
     */
    private Predicate<DbScript> filter;

    public UpdateScriptsNode(Project project,
                             Map<String, String> newScripts,
                             Map<String, String> manualScripts,
                             Map<String, String> excludedScripts,
                             Collection<FileDbScript> fileScripts,
                             Collection<String> appliedNames) {
        super(project, "Updates");
        this.dbScripts = getDbScripts(newScripts, manualScripts, excludedScripts, fileScripts, appliedNames);
        filter = script -> Status.NEW.equals(script.getStatus());
        setupUi();
    }

    private void setupUi() {
        mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(Borders.emptyLeft(5));

        newScriptsCheckBox = new JBCheckBox(DbUpdatesBundle.message("DbUpdatesPage.onlyNewScriptsCheckbox"));
        // Vertical splitter: the decorated table sits in the first pane and the selected script's
        // editor in the second.
        splitter = new JBSplitter(true);

        mainPanel.add(newScriptsCheckBox, BorderLayout.NORTH);
        mainPanel.add(splitter, BorderLayout.CENTER);
        model = new ScriptsTableModel(dbScripts);
        table = new ScriptsTable(model);
        mainPanel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Column widths are percentages of the table width, so they must be recomputed
                // whenever the panel is resized.
                table.updateTablePercentBasedColumnsWidth();
            }
        });

        // The filter starts on only when at least one NEW script exists; otherwise every row is
        // shown, so the table never opens empty while other scripts exist.
        newScriptsCheckBox.setSelected(StreamEx.of(dbScripts).anyMatch(s -> s.getStatus() == NEW));
        model.setFilter(newScriptsCheckBox.isSelected() ? filter : null);
        updateTableEmptyText();
        newScriptsCheckBox.addItemListener(event -> {
            model.setFilter(event.getStateChange() == ItemEvent.SELECTED ? filter : null);
            updateTableEmptyText();
        });

        splitter.setFirstComponent(decorateTable(table));
    }

    @Nullable
    @Override
    public JComponent getComponent() {
        return mainPanel;
    }

    @Override
    public CommitResult commit(RdbmsStore rdbmsStore) {
        Map<String, String> newScriptsMap = new HashMap<>();
        Map<String, String> manualScriptsMap = new HashMap<>();
        Map<String, String> excludeScriptsMap = new HashMap<>();
        // Unsaved editor text is pulled into each script before grouping, so edits reach the maps
        // even if the user never left the editor.
        for (DbScript script : model.getData()) {
            TextEditor textEditor = textEditors.get(script.getName());
            if (textEditor != null && textEditor.isModified()) {
                try {
                    script.setText(textEditor.getEditor().getDocument().getText());
                } catch (Exception e) {
                    String msg = String.format("Failed to save script '%s'", script.getName());
                    // On failure the script keeps its previous text and the loop goes on, so one
                    // bad editor does not stop the commit.
                    new ExceptionEvent(this, e, msg).post(project);
                }
            }
            // APPLIED and TO_BE_DELETED rows match no case and are not saved; rows are also keyed
            // by name, so a later duplicate name overwrites an earlier one.
            switch (script.getStatus()) {
                case NEW:
                    newScriptsMap.put(script.getName(), script.getText());
                    break;
                case MANUAL:
                    manualScriptsMap.put(script.getName(), script.getText());
                    break;
                case EXCLUDED:
                    excludeScriptsMap.put(script.getName(), script.getText());
                    break;
            }
        }
        DdlLoader ddlLoader = DdlLoader.getInstance(project);
        // New scripts go to the store from getDatStore, while manual scripts go to the rdbmsStore
        // passed in.
        ddlLoader.saveDdlUpdates(getDatStore(), newScriptsMap);
        ddlLoader.saveDdlManualUpdates(rdbmsStore, manualScriptsMap);
        PluginProjectConfig pluginProjectConfig = PluginProjectConfig.getInstance(project);
        // Exclusions are recorded in the project config under the store's DBMS id.
        pluginProjectConfig.getState().addExcludeScripts(rdbmsStore.getDbProperties().getType().getCubaDbmsId(), excludeScriptsMap);

        // The count is the sum of the three groups, e.g. two NEW, one MANUAL and no EXCLUDED rows
        // give 3.
        return new CommitResult(ScriptType.UPDATE, newScriptsMap.size() + manualScriptsMap.size() + excludeScriptsMap.size());
    }

    public long getNewScriptsCount() {
        return StreamEx.of(dbScripts)
                .filter(ds -> ds.getStatus().equals(NEW))
                .count();
    }

    @Override
    public boolean hasNewDropScripts() {
        // Reads the model's current rows, so status changes made through the toolbar actions are
        // taken into account.
        return StreamEx.of(model.getData())
                .anyMatch(ds -> ds.getStatus().equals(NEW) && ds.hasDropStatement());
    }

    private List<DbScript> getDbScripts(Map<String, String> newScripts, Map<String, String> manualScripts,
                                        Map<String, String> excludedScripts, Collection<FileDbScript> fileScripts,
                                        Collection<String> appliedNames) {
        // Rows are appended in order: new scripts, manual, excluded, then file scripts. A file
        // script is APPLIED when its name is in appliedNames and TO_BE_DELETED otherwise.
        return EntryStream.of(newScripts)
                .mapKeyValue(DbScript::new)
                .append(EntryStream.of(manualScripts)
                        .mapKeyValue((name, text) -> new DbScript(name, text, MANUAL)))
                .append(EntryStream.of(excludedScripts)
                        .mapKeyValue((name, text) -> new DbScript(name, text, EXCLUDED)))
                .append(StreamEx.of(fileScripts).map(fs -> new DbScript(fs.getName(), fs.getSource(),
                        appliedNames.contains(fs.getName()) ? APPLIED : TO_BE_DELETED,
                        fs.getLastTimeModifiedLocalDate())))
                .toList();
    }

    private void updateTableEmptyText() {
        StatusText emptyText = table.getEmptyText();
        // Cleared first so repeated calls, such as the listener plus the link handler, never stack
        // up text.
        emptyText.clear();
        if (newScriptsCheckBox.isSelected()) {
            emptyText.appendText(DbUpdatesBundle.message("DbUpdatesPage.tableEmptyText.onlyNewScripts.text"))
                    .appendSecondaryText(DbUpdatesBundle.message("DbUpdatesPage.tableEmptyText.onlyNewScripts.link"),
                            SimpleTextAttributes.LINK_ATTRIBUTES, e -> {
                        // Unticking fires the checkbox item listener, which drops the filter; the
                        // extra call below just rebuilds the same all-scripts text.
                        newScriptsCheckBox.setSelected(false);
                        updateTableEmptyText();
                    });
        } else {
            emptyText.appendText(DbUpdatesBundle.message("DbUpdatesPage.tableEmptyText.allScripts.text"));
        }
    }

    private JPanel decorateTable(JTable table) {
        final IncludeAction includeAction = new IncludeAction(this);
        final ExcludeAction excludeAction = new ExcludeAction(this);
        // Each selection change swaps the lower pane to that row's editor, or clears it when
        // nothing is selected.
        final ListSelectionListener selectionListener = event -> changeEditor(ScriptsTableModel.getSelectedRow(table));
        table.getSelectionModel().addListSelectionListener(selectionListener);

        final ToolbarDecorator decorator = ToolbarDecorator.createDecorator(table)
                .setToolbarPosition(ActionToolbarPosition.TOP)
                .addExtraAction(includeAction)
                .addExtraAction(excludeAction)
                .setAddAction(button -> addScript())
                .setRemoveAction(button -> {
                    model.removeRows(table.getSelectedRows());
                    // Clearing the selection also empties the editor pane, so it never shows a
                    // removed script.
                    table.getSelectionModel().clearSelection();
                })
                .setRemoveActionUpdater(e -> {
                    // The remove updater runs on every toolbar update, so it also refreshes the
                    // include and exclude buttons.
                    includeAction.update(e);
                    excludeAction.update(e);
                    boolean isApplied = false;
                    DbScript[] rows = ScriptsTableModel.getSelectedRows(table);
                    for (DbScript row : ScriptsTableModel.getSelectedRows(table)) {
                        isApplied = isApplied || row.getStatus() == APPLIED || row.getStatus() == TO_BE_DELETED;
                    }
                    // Removal is allowed only for a non-empty selection with no APPLIED or
                    // TO_BE_DELETED row; e.g. one NEW row plus one APPLIED row disables it.
                    return rows.length > 0 && !isApplied;
                });

        return decorator.createPanel();
    }

    private void changeEditor(@Nullable DbScript script) {
        if (script == null) {
            splitter.setSecondComponent(null);
            return;
        }

        TextEditor textEditor;
        if (textEditors.containsKey(script.getName())) {
            textEditor = textEditors.get(script.getName());
        } else {
            // Created on first selection only and cached, so unsaved edits survive switching rows
            // and remain readable by commit.
            textEditor = new PsiAwareTextEditorImpl(this.project, script.getFile(), PsiAwareTextEditorProvider.getInstance());
            textEditors.put(script.getName(), textEditor);
        }
        splitter.setSecondComponent(textEditor.getComponent());
    }

    private void addScript() {
        // The existing names are handed to the dialog, which receives them so it can check the new
        // name against them.
        Set<String> names = StreamEx.of(model.getData()).map(DbScript::getName).toImmutableSet();
        CreateScriptDialog dialog = new CreateScriptDialog(project, names, CreateScriptDialog.ScriptType.update);
        if (dialog.showAndGet()) {
            // The new row starts with empty text; its contents are written in the editor and saved
            // on commit.
            model.addRow(new DbScript(dialog.getScriptName(), ""));
        }
    }

    @Override
    public void dispose() {
        // Releases only the editors that were actually opened; rows never selected have none.
        textEditors.values().forEach(Disposer::dispose);
    }

    public boolean isEmpty() {
        return dbScripts.isEmpty();
    }

    static class IncludeAction extends DumbAwareActionButton {
        final UpdateScriptsNode outer;

        IncludeAction(UpdateScriptsNode outer) {
            super(DbUpdatesBundle.message("DbScriptsManager.includeSelected"),
                    PlatformIcons.SELECT_ALL_ICON);
            this.outer = outer;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            DbScript[] scripts = ScriptsTableModel.getSelectedRows(outer.table);
            // Marks each selected script NEW in place, so it goes back into the new-scripts group
            // on commit.
            for (DbScript script : scripts) script.setStatus(NEW);

            // Clearing the selection disables both actions until the user picks rows again.
            outer.table.getSelectionModel().clearSelection();
        }

        @Override
        public boolean isEnabled() {
            DbScript[] scripts = ScriptsTableModel.getSelectedRows(outer.table);
            // Enabled only when rows are selected and every one is EXCLUDED or MANUAL; a mixed
            // selection with a NEW row disables it.
            return scripts.length > 0 && StreamEx.of(scripts)
                    .allMatch(s -> s.getStatus() == Status.EXCLUDED || s.getStatus() == Status.MANUAL);
        }

        @NotNull
        @Override
        public ActionUpdateThread getActionUpdateThread() {
            // Updates run on the Swing thread because isEnabled reads the table's selection.
            return ActionUpdateThread.EDT;
        }
    }

    static class ExcludeAction extends DumbAwareActionButton {
        final UpdateScriptsNode outer;

        ExcludeAction(UpdateScriptsNode outer) {
            super(DbUpdatesBundle.message("DbScriptsManager.excludeScript"),
                    PlatformIcons.UNSELECT_ALL_ICON);
            this.outer = outer;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            ExcludeScriptDialog dialog = new ExcludeScriptDialog(outer.project);
            // The selection is read before the dialog opens; any exit code other than the two
            // handled leaves all statuses unchanged.
            DbScript[] scripts = ScriptsTableModel.getSelectedRows(outer.table);
            // exit code 2 marks the scripts as manual, 3 excludes them
            switch (dialog.showAndGetExitCode()) {
                case ExcludeScriptDialog.TO_MANUAL_EXIT_CODE:
                    for (DbScript script : scripts) script.setStatus(MANUAL);
                    outer.table.getSelectionModel().clearSelection();
                    break;
                case ExcludeScriptDialog.EXCLUDE_EXIT_CODE:
                    for (DbScript script : scripts) script.setStatus(EXCLUDED);
                    outer.table.getSelectionModel().clearSelection();
                    break;
            }
        }

        @Override
        public boolean isEnabled() {
            DbScript[] scripts = ScriptsTableModel.getSelectedRows(outer.table);
            // Enabled only when rows are selected and every selected row is NEW, the reverse of
            // IncludeAction.
            return scripts.length > 0 && StreamEx.of(scripts)
                    .allMatch(s -> s.getStatus() == NEW);
        }

        @NotNull
        @Override
        public ActionUpdateThread getActionUpdateThread() {
            // Same reason as IncludeAction: the enabled check reads Swing table state.
            return ActionUpdateThread.EDT;
        }
    }
}
