/*
 * Shows the database update scripts in a table, with an editor for the selected script in the
 * splitter's second pane. Scripts come from new, manual and excluded name-to-text maps plus script
 * files, with each file marked APPLIED or TO_BE_DELETED. A checkbox limits the table to NEW
 * scripts. commit() copies modified editor text back into each script, sorts the scripts into
 * three maps by status, and saves them through DdlLoader and ProjectState. Editors are cached per
 * script name from the moment a row is first selected until dispose().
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
import com.telsaria.studio.intellij.ui.dbupdate.CreateScriptDialog;
import com.telsaria.studio.intellij.ui.dbupdate.ScriptsTable;
import com.telsaria.studio.intellij.ui.dbupdate.ScriptsTableModel;
import com.intellij.openapi.actionSystem.ActionToolbarPosition;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorImpl;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.JBSplitter;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.ui.StatusText;

import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpdatesTab implements Tab {
    private JPanel mainPanel;
    private JBCheckBox newScriptsCheckBox;
    private JBSplitter splitter;
    /**
     * Package-visible so that ExcludeAction can open its dialog for this project.
     */
    Project project;
    private List<DbScript> dbScripts;
    private ScriptsTableModel model;
    /**
     * Package-visible so that IncludeAction and ExcludeAction can read and clear its selection.
     */
    ScriptsTable table;
    /**
     * Keeps only NEW scripts. It is applied to the model while the checkbox is checked.
     */
    private Predicate<DbScript> filter;
    /**
     * Keyed by script name. Filled lazily in changeEditor, read in commit to pick up edits, and
     * disposed in dispose.
     */
    private Map<String, TextEditor> textEditors;
    private final DdlLoader ddlLoader;
    private final ProjectState projectConfigState;
    private final StudioProject studioProject;


    public UpdatesTab(Project project, ProjectState projectConfigState, Map<String, String> newScripts,
                      Map<String, String> manualScripts, Map<String, String> excludedScripts,
                      Collection<FileDbScript> studioScripts, Collection<String> appliedNames) {
        // Must run first, because setupUi uses mainPanel, the checkbox and the splitter.
        initComponents();
        textEditors = new HashMap<>();
        this.project = project;
        this.projectConfigState = projectConfigState;
        dbScripts = getDbScripts(newScripts, manualScripts, excludedScripts, studioScripts, appliedNames);

        ddlLoader = DdlLoader.getInstance(project);
        studioProject = StudioProject.getInstance(project);
        // Set before setupUi, which installs this predicate on the model.
        filter = dbScript -> DbScript.Status.NEW.equals(dbScript.getStatus());

        setupUi();
    }

    private void setupUi() {
        model = new ScriptsTableModel(dbScripts);

        table = new ScriptsTable(model);

        mainPanel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                table.updateTablePercentBasedColumnsWidth();
            }
        });

        // Pre-checked only when at least one NEW script exists. With no NEW scripts, the table
        // starts unfiltered instead of empty.
        newScriptsCheckBox.setSelected(StreamEx.of(dbScripts)
                .anyMatch(sc -> sc.getStatus() == DbScript.Status.NEW));

        //determine if filter should be applied
        model.setFilter(newScriptsCheckBox.isSelected() ? filter : null);

        // The empty-table text depends on the checkbox state, so it is set after the initial state
        // and again on every toggle.
        updateTableEmptyText();

        // Registered after the initial setSelected, so that call does not reach this listener.
        // That is why the filter is set by hand just above.
        newScriptsCheckBox.addItemListener(item -> {
            model.setFilter(item.getStateChange() == ItemEvent.SELECTED ? filter : null);
            updateTableEmptyText();
        });

        // The decorated table with its toolbar takes the first pane; changeEditor fills the
        // second.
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


    @Override
    public @NotNull JComponent getComponent() {
        return mainPanel;
    }

    @Nullable
    @Override
    public String getTip() {
        return null;
    }

    @Override
    public CommitResult commit() {
        // One map per status that is saved. Keys are script names, so of two scripts with the same
        // name the later one wins.
        Map<String, String> newScriptsCommit = new HashMap<>();
        Map<String, String> manualCommit = new HashMap<>();
        Map<String, String> excludedCommit = new HashMap<>();
        // Iterates the model's rows rather than dbScripts, so scripts added or removed in the
        // table are what get saved.
        for (DbScript script : model.getData()) {
            TextEditor editor = textEditors.get(script.getName());
            // Only scripts whose editor was opened and changed get new text. If copying fails, an
            // ExceptionEvent is posted and the script keeps its old text.
            if (editor != null && editor.isModified()) {
                try {
                    script.setText(editor.getEditor().getDocument().getText());
                } catch (Exception e) {
                    String msg = String.format("Failed to save script '%s'", script.getName());
                    new ExceptionEvent(this, e, msg).post(project);
                }
            }

            // APPLIED and TO_BE_DELETED scripts land in no map, so they are neither saved nor
            // counted.
            switch (script.getStatus()) {
                case NEW:
                    newScriptsCommit.put(script.getName(), script.getText());
                    break;
                case MANUAL:
                    manualCommit.put(script.getName(), script.getText());
                    break;
                case EXCLUDED:
                    excludedCommit.put(script.getName(), script.getText());
                    break;
                default:
            }
        }
        // All three saves run even when a map is empty. Excluded scripts are stored under the DBMS
        // id of the main database.
        ddlLoader.saveDdlUpdates(studioProject.getMainDataStore(), newScriptsCommit);
        ddlLoader.saveDdlManualUpdates(studioProject.getMainDataStore(), manualCommit);
        projectConfigState.addExcludeScripts(studioProject.getMainDbProperties().getType().getCubaDbmsId(), excludedCommit);

        // For example, 2 NEW, 1 MANUAL and 3 APPLIED scripts give a count of 3.
        return new CommitResult(Tab.ScriptType.UPDATE, newScriptsCommit.size() + manualCommit.size() + excludedCommit.size());
    }

    @Override
    public boolean hasNewDropScripts() {
        // Reads the scripts currently in the table, so rows added or removed through the model
        // count.
        return StreamEx.of(model.getData())
                .anyMatch(s -> s.getStatus().equals(DbScript.Status.NEW) && s.hasDropStatement());
    }

    public @NotNull List<DbScript> getScripts() {
        return model.getData();
    }

    private List<DbScript> getDbScripts(Map<String, String> newScripts, Map<String, String> manualScripts,
                                   Map<String, String> excludedScripts, Collection<FileDbScript> scriptFiles,
                                   Collection<String> appliedScripts) {
        // The list is built in this order: new, manual, excluded, then files. New entries use the
        // two-argument constructor, while the others carry an explicit status. A file whose name
        // is in appliedScripts, such as "a.sql", becomes APPLIED; otherwise it is TO_BE_DELETED. A
        // name present in several sources yields one row per source.
        return EntryStream.of(newScripts)
                .mapKeyValue(DbScript::new)
                .append(EntryStream.of(manualScripts)
                        .mapKeyValue((name, content) -> new DbScript(name, content, DbScript.Status.MANUAL)))
                .append(EntryStream.of(excludedScripts)
                        .mapKeyValue((name, content) -> new DbScript(name, content, DbScript.Status.EXCLUDED)))
                .append(StreamEx.of(scriptFiles)
                        .map(file -> new DbScript(file.getName(), file.getSource(),
                                appliedScripts.contains(file.getName()) ? DbScript.Status.APPLIED : DbScript.Status.TO_BE_DELETED,
                                file.getLastTimeModifiedLocalDate())))
                .collect(ImmutableList.toImmutableList());
    }

    private JPanel decorateTable(JTable table) {

        // Both actions get this tab so that they can reach the project and the table.
        ExcludeAction excludeAction = new ExcludeAction(this);
        IncludeAction includeAction = new IncludeAction(this);
        // No selection gives null, which empties the editor pane.
        table.getSelectionModel().addListSelectionListener(l -> changeEditor(ScriptsTableModel.getSelectedRow(table)));

        return ToolbarDecorator.createDecorator(table)
                .setToolbarPosition(ActionToolbarPosition.TOP)
                .addExtraAction(includeAction)
                .addExtraAction(excludeAction)
                .setAddAction(button -> {
                    addScript();
                })
                .setRemoveAction(button -> {
                    // Removes the selected indices from the model. Clearing the selection
                    // afterwards also closes the editor pane.
                    model.removeRows(table.getSelectedRows());
                    table.getSelectionModel().clearSelection();
                })
                .setRemoveActionUpdater(s -> {
                    // Forwards the update event to the include and exclude buttons before
                    // computing the remove button's state.
                    includeAction.update(s);
                    excludeAction.update(s);
                    DbScript[] selectedScripts = ScriptsTableModel.getSelectedRows(table);
                    // Removal needs a non-empty selection with no APPLIED or TO_BE_DELETED rows.
                    // File-backed scripts cannot be removed here, while NEW, MANUAL and EXCLUDED
                    // ones can.
                    return selectedScripts.length > 0 && StreamEx.of(selectedScripts)
                            .noneMatch(sc -> sc.getStatus() == DbScript.Status.APPLIED
                                    || sc.getStatus() == DbScript.Status.TO_BE_DELETED);
                })
                .createPanel();
    }

    private void addScript() {
        // The current names, including added rows, are passed to the dialog.
        Set<String> existingNames = StreamEx.of(model.getData())
                .map(DbScript::getName)
                .toImmutableSet();
        CreateScriptDialog dialog = new CreateScriptDialog(project, existingNames, CreateScriptDialog.ScriptType.update);
        if (dialog.showAndGet()) {
            // A new script starts with empty text and the same two-argument constructor used for
            // new scripts in getDbScripts.
            model.addRow(new DbScript(dialog.getScriptName(), ""));
        }
    }

    private void changeEditor(@Nullable DbScript selectedScript) {
        if (selectedScript == null) {
            splitter.setSecondComponent(null);
        } else {
            TextEditor editor = null;
            // Reusing the cached editor keeps unsaved edits when the user switches rows, so commit
            // can still read them. Scripts sharing a name share one editor.
            if (textEditors.containsKey(selectedScript.getName()))
                editor = textEditors.get(selectedScript.getName());
            else {
                // The editor is opened on the script's file, and its document text is what commit
                // copies back.
                editor = new PsiAwareTextEditorImpl(project, selectedScript.getFile(), PsiAwareTextEditorProvider.getInstance());
                textEditors.put(selectedScript.getName(), editor);
            }

            splitter.setSecondComponent(editor.getComponent());
        }
    }

    private void updateTableEmptyText() {
        StatusText emptyText = table.getEmptyText();
        // Cleared first, because this runs on every toggle and would otherwise pile up text.
        emptyText.clear();
        if (newScriptsCheckBox.isSelected()) {
            emptyText.appendText(DbUpdatesBundle.message("DbUpdatesPage.tableEmptyText.onlyNewScripts.text"))
                    .appendSecondaryText(DbUpdatesBundle.message("DbUpdatesPage.tableEmptyText.onlyNewScripts.link"),
                            SimpleTextAttributes.LINK_ATTRIBUTES, e -> {
                                // Unchecking fires the item listener, which removes the filter.
                                // The following call then rebuilds the text for the unfiltered
                                // state.
                                newScriptsCheckBox.setSelected(false);
                                updateTableEmptyText();
                            });
        } else {
            emptyText.appendText(DbUpdatesBundle.message("DbUpdatesPage.tableEmptyText.allScripts.text"));
        }
    }

    @Override
    public void dispose() {
        // Editors are created only in changeEditor, and this is where each cached one is disposed.
        textEditors.values().forEach(Disposer::dispose);
    }

    private void initComponents() {
        mainPanel = new JPanel();
        newScriptsCheckBox = new JBCheckBox();
        splitter = new JBSplitter();

        //======== mainPanel ========
        {
            // Two rows in one column: the checkbox in row 0, anchored west, and the splitter in
            // row 1. The splitter fills its cell and wants to grow, so it takes any extra space.
            mainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));

            //---- newScriptsCheckBox ----
            loadButtonText(newScriptsCheckBox, ResourceBundle.getBundle("messages/DbUpdatesBundle").getString("DbUpdatesPage.onlyNewScriptsCheckbox"));
            mainPanel.add(newScriptsCheckBox, new GridConstraints(0, 0, 1, 1,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                    null, null, null));

            //---- splitter ----
            splitter.setOrientation(true);
            mainPanel.add(splitter, new GridConstraints(1, 0, 1, 1,
                    GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                    null, null, null));
        }
    }


    public JComponent $$$getRootComponent$$$() { return mainPanel; }

    // sets the text, taking the first single '&' as the mnemonic marker
    private void loadButtonText(AbstractButton button, String text) {
        StringBuffer buf = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;

        for(int i = 0; i < text.length(); ++i) {
            // The character after '&' is appended in place of the '&'. A doubled "&&" therefore
            // yields one literal '&' and no mnemonic.
            if (text.charAt(i) == '&') {
                ++i;
                // A trailing '&' is dropped.
                if (i == text.length()) {
                    break;
                }

                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    // The index is taken in the output text, not the input. For example, "Only
                    // &new" becomes "Only new" with mnemonic 'n' at index 5.
                    mnemonicIndex = buf.length();
                }
            }

            buf.append(text.charAt(i));
        }

        button.setText(buf.toString());
        if (haveMnemonic) {
            button.setMnemonic(mnemonic);
            button.setDisplayedMnemonicIndex(mnemonicIndex);
        }

    }

}
