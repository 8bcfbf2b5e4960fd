/*
 * Shows database update scripts in a table, where the user can change their status, add or remove
 * them and edit their text in a side editor, and writes the results back on commit. The
 * constructor merges the new, manual and excluded script maps with the scripts found on disk into
 * one list of DbScript, each with a status, and setupUi wraps that list in a ScriptsTableModel and
 * table. Selecting a row swaps the editor in the splitter's second pane, and one TextEditor is
 * cached per script name. commit copies edited text back into the scripts, groups them by status
 * into three maps and hands them to DdlLoader and ProjectState, and dispose releases the cached
 * editors.
 */
package com.telsaria.studio.intellij.ui.dbupdate.tabs;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.DbScript;
import com.telsaria.studio.backend.model.FileDbScript;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.dbupdate.CreateScriptDialog;
import com.telsaria.studio.intellij.ui.dbupdate.ExcludeScriptDialog;
import com.telsaria.studio.intellij.ui.dbupdate.ScriptsTable;
import com.telsaria.studio.intellij.ui.dbupdate.ScriptsTableModel;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorImpl;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.DumbAwareActionButton;
import com.intellij.ui.JBSplitter;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBCheckBox;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("Guava")
public class UpdatesTab implements Tab {
    private JPanel mainPanel;
    private JBCheckBox newScriptsCheckBox;
    private JBSplitter splitter;

    Project project;
    /**
     * Built once in the constructor, and the table model is created from it in setupUi.
     */
    private List<DbScript> dbScripts;
    private ScriptsTableModel model;
    /**
     * Accepts only NEW scripts, and the table uses it while the new-scripts checkbox is selected.
     */
    private Predicate<DbScript> filter;

    /**
     * Editors keyed by script name: changeEditor creates them lazily, commit reads their text and
     * dispose releases them.
     */
    private Map<String, TextEditor> textEditors;

    private final DdlLoader ddlLoader;
    private final ProjectState projectConfigState;
    private final StudioProject studioProject;

    public UpdatesTab(Project project, ProjectState projectState, Map<String, String> newScripts,
                      Map<String, String> manualScripts, Map<String, String> excludedScripts,
                      Collection<FileDbScript> allDbScripts, Collection<String> appliedScripts) {
        textEditors = new HashMap<>();
        this.project = project;
        this.projectConfigState = projectState;

        // Must run before setupUi, because the table model is built from dbScripts.
        dbScripts = getDbScripts(newScripts, manualScripts, excludedScripts, allDbScripts, appliedScripts);

        ddlLoader = DdlLoader.getInstance(project);
        studioProject = StudioProject.getInstance(project);

        filter = (dbScript -> DbScript.Status.NEW.equals(dbScript.getStatus()));

        setupUi();
    }

    private void setupUi() {
        model = new ScriptsTableModel(dbScripts);
        ScriptsTable table = new ScriptsTable(model);
        mainPanel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                table.updateTablePercentBasedColumnsWidth();
            }
        });

        // A selected checkbox limits the table to NEW scripts, and an unselected one passes a null
        // filter to the model.
        newScriptsCheckBox.addActionListener(e ->
                model.setFilter(newScriptsCheckBox.isSelected() ? filter : null));

        splitter.setFirstComponent(decorateTable(table));
    }

    @Override
    public String getName() {
        return DbUpdatesBundle.message("DbUpdatesPage.updatesTab");
    }

    @Nullable
    @Override
    public Icon getIcon() {
        return null;
    }

    @NotNull
    @Override
    public JComponent getComponent() {
        return mainPanel;
    }

    @Nullable
    @Override
    public String getTip() {
        return null;
    }

    @Override
    public CommitResult commit() {
        // Changes in scripts source
        Map<String, String> ddlUpdates = new HashMap<>();
        Map<String, String> ddlManualUpdates = new HashMap<>();
        Map<String, String> ddlIgnoreUpdates = new HashMap<>();

        // Iterates the model's current rows, so rows added or removed in the table since
        // construction are reflected here.
        for (DbScript script : model.getData()) {
            TextEditor textEditor = textEditors.get(script.getName());
            // Only scripts whose editor was opened and edited get new text, and the others keep
            // the text they were loaded with.
            if (textEditor != null && textEditor.isModified()) {
                try {
                    script.setText(textEditor.getEditor().getDocument().getText());
                } catch (IOException e) {
                    // A failed write is reported as an ExceptionEvent and the loop goes on, so the
                    // script is still saved below with its previous text.
                    String error = String.format("Failed to save script '%s'", script.getName());
                    new ExceptionEvent(this, e, error).post(project);
                }
            }

            // APPLIED and TO_BE_DELETED scripts match no case and are left out of every map.
            switch (script.getStatus()) {
                case NEW:
                    ddlUpdates.put(script.getName(), script.getText());
                    break;
                case MANUAL:
                    ddlManualUpdates.put(script.getName(), script.getText());
                    break;
                case EXCLUDED:
                    ddlIgnoreUpdates.put(script.getName(), script.getText());
                    break;
            }
        }

        ddlLoader.saveDdlUpdates(ddlUpdates);
        ddlLoader.saveDdlManualUpdates(ddlManualUpdates);
        // Excluded scripts are recorded against the id of the main database type.
        projectConfigState.addExcludeScripts(studioProject.getMainDbProperties().getType().getId(), ddlIgnoreUpdates);
        // The count is the total of the three maps, for example 2 NEW, 1 MANUAL and 0 EXCLUDED
        // give 3, and scripts with the same name count once per map.
        return new CommitResult(ScriptType.UPDATE, ddlUpdates.size() + ddlManualUpdates.size() + ddlIgnoreUpdates.size());
    }

    /**
     * Looks at the scripts currently in the table and returns true when any NEW script there
     * has a drop statement.
     */
    @Override
    public boolean hasNewDropScripts() {
        return StreamEx.of(model.getData())
                .anyMatch(script -> script.getStatus().equals(DbScript.Status.NEW)
                        && script.hasDropStatement());
    }

    @NotNull
    public List<DbScript> getScripts() {
        return model.getData();
    }

    /**
     * The list keeps this order: new scripts, then manual, then excluded, then those on disk, and
     * equal names are not merged.
     */
    private List<DbScript> getDbScripts(Map<String, String> newScripts, Map<String, String> manualScripts,
                                        Map<String, String> excludedScripts, Collection<FileDbScript> allDbScripts,
                                        Collection<String> appliedScripts) {
        EntryStream<String, String> newDbScripts = EntryStream.of(newScripts);
        EntryStream<String, String> manualDbScripts = EntryStream.of(manualScripts);
        EntryStream<String, String> excludedDbScripts = EntryStream.of(excludedScripts);

        // New scripts use the two-argument constructor, with no status passed explicitly.
        return newDbScripts
                .mapKeyValue(DbScript::new)
                .append(manualDbScripts.mapKeyValue((name, source) ->
                        new DbScript(name, source, DbScript.Status.MANUAL)))
                .append(excludedDbScripts.mapKeyValue((name, source) ->
                        new DbScript(name, source, DbScript.Status.EXCLUDED)))
                .append(StreamEx.of(allDbScripts).map(script ->
                        new DbScript(script.getName(), script.getSource(),
                                appliedScripts.contains(script.getName()) ? DbScript.Status.APPLIED : DbScript.Status.TO_BE_DELETED,
                                script.getLastTimeModifiedLocalDate())))
                .collect(ImmutableList.toImmutableList());
    }

    /**
     * Builds the toolbar around the table, with exclude, include, add and remove actions that are
     * enabled according to the statuses of the selected rows.
     */
    private JPanel decorateTable(JTable table) {
        ToolbarDecorator tablePanel = ToolbarDecorator.createDecorator(table);
        // Exclude asks in a dialog whether to exclude the selected scripts or mark them manual.
        AnActionButton excludeButton = new DumbAwareActionButton(DbUpdatesBundle.message("DbScriptsManager.excludeScript"),
                CubaIcons.Exclude) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                ExcludeScriptDialog dialog = new ExcludeScriptDialog(project);
                dialog.show();
                // The selection is read after the dialog closes, and any exit code other than 2 or
                // 3 leaves every status unchanged.
                DbScript[] selectedRows = ScriptsTableModel.getSelectedRows(table);
                // exit code 3 excludes the scripts, 2 marks them as manual
                switch (dialog.getExitCode()) {
                    case 3:
                        for (DbScript script : selectedRows) {
                            script.setStatus(DbScript.Status.EXCLUDED);
                        }
                        table.getSelectionModel().clearSelection();
                        break;
                    case 2:
                        for (DbScript script : selectedRows) {
                            script.setStatus(DbScript.Status.MANUAL);
                        }
                        table.getSelectionModel().clearSelection();
                        break;
                }
            }
        };
        tablePanel.addExtraAction(excludeButton);
        // A mixed selection, such as one NEW and one MANUAL script, disables this button.
        excludeButton.addCustomUpdater(event -> {
            DbScript[] selectedRows = ScriptsTableModel.getSelectedRows(table);
            return selectedRows.length > 0                                                              // have selected rows
                    && StreamEx.of(selectedRows).allMatch(script ->
                        script.getStatus().equals(DbScript.Status.NEW));      // all rows have correct status
        });

        // Include returns EXCLUDED or MANUAL scripts to NEW so they are saved as regular updates
        // again.
        AnActionButton includeButton = new DumbAwareActionButton(DbUpdatesBundle.message("DbScriptsManager.includeSelected"),
                CubaIcons.Include) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                DbScript[] selectedRows = ScriptsTableModel.getSelectedRows(table);
                for (DbScript script : selectedRows) {
                    script.setStatus(DbScript.Status.NEW);
                }
                table.getSelectionModel().clearSelection();
            }
        };
        tablePanel.addExtraAction(includeButton);
        includeButton.addCustomUpdater(event -> {
            DbScript[] selectedRows = ScriptsTableModel.getSelectedRows(table);
            return selectedRows.length > 0                                                      // have selected rows
                    && StreamEx.of(selectedRows).allMatch(script ->             // all rows have correct status
                        script.getStatus().equals(DbScript.Status.EXCLUDED)
                                || script.getStatus().equals(DbScript.Status.MANUAL));
        });

        // Added scripts start with empty text, and the user fills it in through the editor.
        tablePanel.setAddAction(button -> addScript());
        tablePanel.setRemoveAction(button -> {
            // Removes the selected rows from the model, so commit no longer sees them.
            model.removeRows(table.getSelectedRows());
            table.getSelectionModel().clearSelection();
        });
        // This updater also refreshes the include and exclude buttons by calling their update with
        // the same event.
        tablePanel.setRemoveActionUpdater(e -> {
            includeButton.update(e);
            excludeButton.update(e);

            DbScript[] selectedRows = ScriptsTableModel.getSelectedRows(table);
            // Remove is enabled only when at least one row is selected and none of them is APPLIED
            // or TO_BE_DELETED.
            return selectedRows.length > 0
                    && StreamEx.of(selectedRows).noneMatch(script ->        // all rows have correct status
                    script.getStatus().equals(DbScript.Status.APPLIED)
                            || script.getStatus().equals(DbScript.Status.TO_BE_DELETED));
        });

        // Every selection change swaps the editor pane to match the selected row.
        table.getSelectionModel().addListSelectionListener(e ->
            changeEditor(ScriptsTableModel.getSelectedRow(table))
        );

        return tablePanel.createPanel();
    }

    private void addScript() {
        // The names already in the table are passed to the dialog so it knows which names exist.
        Set<String> alreadyExistingNames = StreamEx.of(model.getData()).map(DbScript::getName).toImmutableSet();
        CreateScriptDialog dialog = new CreateScriptDialog(project, alreadyExistingNames, CreateScriptDialog.ScriptType.update);
        // A row is added only when the dialog is confirmed.
        if (dialog.showAndGet()) {
            model.addRow(new DbScript(dialog.getScriptName(), ""));
        }
    }

    private void changeEditor(@Nullable DbScript dbScript) {
        // With no script the editor pane is emptied.
        if (dbScript == null)
            splitter.setSecondComponent(null);
        else {
            TextEditor textEditor;
            // The cached editor is reused, so unsaved edits survive switching between rows until
            // commit reads them.
            if (textEditors.containsKey(dbScript.getName()))
                textEditor = textEditors.get(dbScript.getName());
            else {
                // The editor opens the script's file and is cached under the script name.
                textEditor = new PsiAwareTextEditorImpl(project, dbScript.getFile(),
                        PsiAwareTextEditorProvider.getInstance());
                textEditors.put(dbScript.getName(), textEditor);
            }

            splitter.setSecondComponent(textEditor.getComponent());
        }
    }

    @Override
    public void dispose() {
        // Releases only the editors that were opened, since scripts never selected have none.
        textEditors.values()
                .forEach(Disposer::dispose);
    }
}
