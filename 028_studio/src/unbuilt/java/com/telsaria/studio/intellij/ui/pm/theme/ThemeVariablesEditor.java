/*
 * Edits the variables of one project theme in a searchable table, with add, edit, remove and
 * revert buttons and a pane that shows the selected variable's comment. Each time the tab is
 * selected, init rebuilds the whole panel from copies of the variables that ThemeManager holds.
 * All edits go to that copied list, which the table model, cell renderer and selection helpers
 * share. isModified compares the copies against ThemeManager's map. When the tab is deselected,
 * the list is saved through ThemeManager, so the next selection reloads the saved state.
 */
package com.telsaria.studio.intellij.ui.pm.theme;

import com.telsaria.studio.backend.model.ThemeVariable;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.util.EditorType;
import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionToolbarPosition;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.DumbAwareActionButton;
import com.intellij.ui.RelativeFont;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.TableUtil;
import com.intellij.ui.TextFieldWithAutoCompletion;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.labels.SwingActionLink;
import com.intellij.ui.table.JBTable;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.table.TableRowSorter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ThemeVariablesEditor extends UserDataHolderBase implements FileEditor {

    /**
     * Height in pixels of the comment pane. Its width hint of -1 leaves the width to the layout.
     */
    private static final int COMMENT_PANE_HEIGHT = 50;

    private Project project;
    private VirtualFile virtualFile;
    private EditorType editorType;

    private ThemeManager themeManager;
    private ThemeManager.ThemeInfo themeInfo;

    /**
     * Working copies, indexed by table model row. The table model is built on this list, and add
     * and remove change it in place before the model is told to refresh.
     */
    List<ThemeVariable> themeVariables;
    private ThemeVariablesTableModel variablesTableModel;

    /**
     * Sets the selected variable back to its base value. It is enabled only while the selected
     * variable is overridden.
     */
    AnActionButton revertAction;
    /**
     * Reruns init, which discards every unsaved edit. It is enabled only while isModified is true.
     */
    AbstractAction resetAction;

    private JPanel mainPanel;

    JTable variablesTable;
    JTextField filterField;

    public ThemeVariablesEditor(Project project, VirtualFile virtualFile, EditorType editorType) {
        this.project = project;
        this.virtualFile = virtualFile;
        this.editorType = editorType;

        this.themeManager = ThemeManager.getInstance(project);

        this.mainPanel = new JPanel(new BorderLayout(10, 10));
        this.mainPanel.setBorder(JBUI.Borders.empty(10));
    }

    /**
     * Order matters here. initTopPanel creates filterField, which initVariablesTable listens to.
     * initVariablesTable creates variablesTable and revertAction, which initBottomPanel uses.
     * Rebuilding from scratch also throws away the previous list, table and listeners.
     */
    final void init() {
        mainPanel.removeAll();

        this.themeInfo = themeManager.getThemeInfo(virtualFile);

        initTopPanel();
        initVariablesTable();
        initBottomPanel();

        mainPanel.revalidate();
        mainPanel.repaint();
    }

    private void initTopPanel() {
        JPanel topPanel = new JPanel(new BorderLayout());
        mainPanel.add(topPanel, BorderLayout.NORTH);

        filterField = new JTextField(20);
        filterField.putClientProperty("JTextField.variant", "search");
        topPanel.add(filterField, BorderLayout.BEFORE_LINE_BEGINS);

        resetAction = new AbstractAction(PmResourceBundle.message("ThemeVariablesPage.reset")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                init();
            }
        };
        // A freshly loaded list equals ThemeManager's map, so there is nothing to reset yet.
        resetAction.setEnabled(false);
        resetAction.putValue(Action.SHORT_DESCRIPTION, PmResourceBundle.message("ThemeVariablesPage.resetDescription"));

        SwingActionLink swingActionLink = new SwingActionLink(resetAction);
        RelativeFont.BOLD.install(swingActionLink);

        topPanel.add(swingActionLink, BorderLayout.AFTER_LINE_ENDS);
    }

    private void initVariablesTable() {
        // Reloads the project's variables into ThemeManager first, so getThemeVariables below
        // reflects the file as it is now.
        themeManager.readProjectThemeVariables(themeInfo);

        // Each variable is copied so that table edits never touch ThemeManager's map. isModified
        // depends on that map staying unchanged.
        themeVariables = themeManager.getThemeVariables(themeInfo.getThemeName()).values()
                .stream()
                .map(ThemeVariable::copy)
                .collect(Collectors.toList());
        variablesTableModel = new ThemeVariablesTableModel(themeVariables);

        variablesTable = new JBTable(variablesTableModel);
        variablesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        variablesTable.setDefaultRenderer(
                String.class,
                new ThemeVariablesCellRenderer(this)
        );

        TableRowSorter<ThemeVariablesTableModel> themeVariablesSorter = new TableRowSorter<>(variablesTableModel);

        filterField.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent e) {
                // Each keystroke installs a new filter with the whole current text, replacing the
                // previous one.
                themeVariablesSorter.setRowFilter(
                        new ThemeVariablesRowFilter(ThemeVariablesEditor.this, filterField.getText())
                );
            }
        });

        // The completion names are taken once here. A variable added later is not offered for
        // completion until init runs again.
        List<String> themeVariableNames = themeVariables.stream()
                .map(ThemeVariable::getName)
                .collect(Collectors.toList());

        TextFieldWithAutoCompletion.StringsCompletionProvider completionProvider =
                new TextFieldWithAutoCompletion.StringsCompletionProvider(themeVariableNames, null);
        ThemeVariableAutoCompletionField autoCompletionField =
                new ThemeVariableAutoCompletionField(project, completionProvider, true);

        // Only column 1 is edited through the autocompletion field. Other columns use the table's
        // default editors.
        variablesTable.getColumnModel().getColumn(1).setCellEditor(new ThemeVariablesCellEditor(this, autoCompletionField));

        variablesTable.setRowSorter(themeVariablesSorter);

        ToolbarDecorator decorator = ToolbarDecorator.createDecorator(variablesTable)
                .setToolbarPosition(ActionToolbarPosition.TOP)
                .setAddAction(button -> addThemeVariable())
                .setEditAction(button -> editThemeVariable())
                .setRemoveAction(button -> removeThemeVariable());

        revertAction = new DumbAwareActionButton(PmResourceBundle.message("ThemeVariablesPage.baseDescription"), AllIcons.Actions.Reset) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                ThemeVariable selectedVariable = getSelectedVariable();
                if (selectedVariable == null) {
                    return;
                }

                // The table is only repainted, not refreshed through a model event, so the
                // renderer picks up the base value and dims the row.
                selectedVariable.setValue(selectedVariable.getBaseValue());
                variablesTable.repaint();

                // After reverting, the variable is no longer overridden, so the button disables
                // itself. Reset stays enabled only if some other change remains.
                revertAction.setEnabled(false);
                resetAction.setEnabled(isModified());
            }
        };

        revertAction.setEnabled(false);
        // Hook on the table model. It re-evaluates both buttons from the current selection and the
        // whole list.
        variablesTableModel.setValueSetListener(() -> {
            ThemeVariable selectedVariable = getSelectedVariable();
            revertAction.setEnabled(selectedVariable != null && selectedVariable.isOverridden());

            resetAction.setEnabled(isModified());
        });

        decorator.addExtraAction(revertAction);
        decorator.setAddActionName(PmResourceBundle.message("ThemeVariablesPage.addButton"));
        decorator.setEditActionName(PmResourceBundle.message("ThemeVariablesPage.editButton"));
        decorator.setEditActionUpdater(event -> {
            ThemeVariable selectedVariable = getSelectedVariable();
            // Only variables defined by the project may be edited or removed. Base theme variables
            // can only be overridden or reverted.
            return selectedVariable != null && selectedVariable.isProjectVariable();
        });
        decorator.setRemoveActionName(PmResourceBundle.message("ThemeVariablesPage.removeButton"));
        decorator.setRemoveActionUpdater(event -> {
            ThemeVariable selectedVariable = getSelectedVariable();
            return selectedVariable != null && selectedVariable.isProjectVariable();
        });

        mainPanel.add(decorator.createPanel(), BorderLayout.CENTER);
    }

    private void initBottomPanel() {
        JLabel detailsLabel = new JLabel();

        variablesTable.getSelectionModel().addListSelectionListener(event -> {
            // Skips the intermediate events of a drag selection, so the label and button update
            // once the selection settles.
            if (event.getValueIsAdjusting())
                return;

            ThemeVariable selectedVariable = getSelectedVariable();

            detailsLabel.setText(selectedVariable == null ? null : getProcessedComment(selectedVariable));
            revertAction.setEnabled(selectedVariable != null && selectedVariable.isOverridden());
        });

        JScrollPane componentPane = ScrollPaneFactory.createScrollPane(detailsLabel, true);
        componentPane.setPreferredSize(new Dimension(-1, COMMENT_PANE_HEIGHT));

        mainPanel.add(componentPane, BorderLayout.SOUTH);
    }

    private String getProcessedComment(@NotNull ThemeVariable themeVariable) {
        // Turns newlines into HTML line breaks so the JLabel shows several lines. For example,
        // "a\nb" becomes "<html>a<br>b</html>".
        return "<html>" + themeVariable.getComment().replaceAll("\n", "<br>") + "</html>";
    }

    @Nullable
    final ThemeVariable getSelectedVariable() {
        int selectedRow = variablesTable.getSelectedRow();
        // getSelectedRow gives -1 when nothing is selected. The second test rejects a selected
        // index that the current view no longer has.
        if (selectedRow == -1 || selectedRow >= variablesTable.getRowCount()) {
            return null;
        }

        int modelIndex = variablesTable.convertRowIndexToModel(selectedRow);
        return themeVariables.get(modelIndex);
    }

    private void commit() {
        // Nothing is saved while the project is still initialising.
        if (!project.isInitialized()) {
            return;
        }

        themeManager.saveThemeVariables(this.themeInfo, this.themeVariables);
    }

    private void addThemeVariable() {
        ThemeVariableEditDialog dialog = new ThemeVariableEditDialog(project, themeVariables);
        dialog.show();

        if (dialog.isOK()) {
            ThemeVariable themeVariable = dialog.getThemeVariable();
            themeVariables.add(themeVariable);

            // A full data-change event makes the sorter rebuild its view, so the new row is placed
            // and filtered like the others.
            variablesTableModel.fireTableDataChanged();

            // The new variable is appended to the end of the model. Its view row, when the filter
            // shows it, is then selected and scrolled into view.
            int viewRow = variablesTable.convertRowIndexToView(themeVariables.size() - 1);
            // convertRowIndexToView gives -1 when the current search text hides the new variable.
            // In that case nothing is selected.
            if (viewRow != -1) {
                int[] selectedRows = {viewRow};
                TableUtil.selectRows(variablesTable, selectedRows);
                TableUtil.scrollSelectionToVisible(variablesTable);
            }

            resetAction.setEnabled(isModified());
        }
    }

    private void editThemeVariable() {
        ThemeVariable selectedVariable = getSelectedVariable();
        if (selectedVariable == null) {
            return;
        }

        ThemeVariableEditDialog dialog = new ThemeVariableEditDialog(project, selectedVariable, themeVariables);
        dialog.show();

        // The view row is read before the table refresh so that the same row can be selected again
        // afterwards.
        int[] selectedRows = new int[] {variablesTable.getSelectedRow()};
        if (dialog.isOK()) {
            variablesTableModel.fireTableDataChanged();

            TableUtil.selectRows(variablesTable, selectedRows);

            resetAction.setEnabled(isModified());
        }
    }

    private void removeThemeVariable() {
        ThemeVariable selectedVariable = getSelectedVariable();
        if (selectedVariable == null) {
            return;
        }

        // Clearing first runs the selection listener with no selection. That empties the comment
        // pane and disables revert before the row disappears from the list.
        variablesTable.clearSelection();
        themeVariables.remove(selectedVariable);
        variablesTableModel.fireTableDataChanged();

        resetAction.setEnabled(isModified());
    }

    @NotNull
    @Override
    public JComponent getComponent() {
        return mainPanel;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        // Returning null means no component asks for focus when the tab opens.
        return null;
    }

    @NotNull
    @Override
    public String getName() {
        return editorType.getName();
    }

    @Override
    public void setState(@NotNull FileEditorState state) {
        // do nothing
    }

    @Override
    public boolean isModified() {
        // Before the first init, themeInfo is null, so the editor reports no changes.
        if (themeInfo != null) {
            Map<String, ThemeVariable> fileVariables = themeManager.getThemeVariables(themeInfo.getThemeName());
            // A size difference catches any add or remove. With equal sizes, a swap is still
            // caught, because the added name has no match in fileVariables. Comments count only
            // for project variables, so a base variable's comment never marks the editor modified.
            if (fileVariables.size() != themeVariables.size()) {
                return true;
            }

            for (ThemeVariable uiVariable : themeVariables) {
                ThemeVariable fileVariable = fileVariables.get(uiVariable.getName());
                if (fileVariable == null
                        || !Objects.equals(uiVariable.getValue(), fileVariable.getValue())
                        || (uiVariable.isProjectVariable() && !Objects.equals(uiVariable.getComment(), fileVariable.getComment()))) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean isValid() {
        // Always valid: the editor itself never invalidates.
        return true;
    }

    @Override
    public void selectNotify() {
        // The panel is rebuilt on every selection. Whatever deselectNotify saved last time is read
        // back here.
        init();
    }

    @Override
    public void deselectNotify() {
        // Switching away saves the working list through ThemeManager. There is no separate save
        // step.
        commit();
    }

    @Override
    public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {
        // do nothing
    }

    @Override
    public void removePropertyChangeListener(@NotNull PropertyChangeListener listener) {
        // do nothing
    }

    @Nullable
    @Override
    public BackgroundEditorHighlighter getBackgroundHighlighter() {
        return null;
    }

    @Nullable
    @Override
    public FileEditorLocation getCurrentLocation() {
        return null;
    }

    @Override
    public void dispose() {
        // do nothing
    }
}
