/*
 * Lets the user edit the variables of one theme as a table of working entries and save them back
 * through ThemeManager. Each selectNotify calls init, which rebuilds the panel: it reads the
 * theme, fills themeVariables by mapping the manager's variable map through ThemeVariable.copy,
 * and wires the filter field, table, toolbar actions and comment pane. Edits change only that
 * list; isModified compares it with the manager's map, and deselectNotify saves it. The sorter,
 * renderer, cell editor and getSelectedVariable all turn view rows into indexes of themeVariables,
 * so each add or remove must be followed by fireTableDataChanged to keep list and table in step.
 */
package com.telsaria.studio.intellij.ui.pm.theme;

import com.telsaria.studio.backend.model.ThemeVariable;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.intellij.CubaIcons;
import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.openapi.actionSystem.ActionToolbarPosition;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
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
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.backend.msg.PmResourceBundle.message;

public class ThemeVariablesEditor extends UserDataHolderBase implements FileEditor {

    /**
     * Model column the row filter reads the variable name from.
     */
    private static final int NAME_COL_IDX = 0;
    /**
     * Preferred height in pixels of the comment pane; the width of -1 is left to BorderLayout,
     * which uses only the height for the south area.
     */
    private static final int COMMENT_PANE_HEIGHT = 50;

    private Project project;
    private VirtualFile virtualFile;
    private EditorType editorType;
    private ThemeManager themeManager;
    private ThemeManager.ThemeInfo themeInfo;

    /**
     * Working list that the table model, renderer and cell editor share; an index here is a model
     * row, not a view row.
     */
    List<ThemeVariable> themeVariables;

    // UI components
    private JPanel mainPanel;
    JTable variablesTable;
    private ThemeVariablesTableModel variablesTableModel;
    JTextField filterField;
    AnActionButton revertAction;
    AbstractAction resetAction;

    /**
     * Builds only the empty outer panel; its content is built later by init on selection.
     */
    public ThemeVariablesEditor(Project project, VirtualFile virtualFile, EditorType editorType) {
        this.project = project;
        this.virtualFile = virtualFile;
        this.editorType = editorType;
        themeManager = ThemeManager.getInstance(project);

        mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(JBUI.Borders.empty(10));
    }

    /**
     * removeAll keeps repeated selections from stacking panels. The order matters: initTopPanel
     * creates filterField and resetAction, which initVariablesTable uses, and initBottomPanel
     * needs the table and revertAction built there.
     */
    final void init() {
        mainPanel.removeAll();

        themeInfo = themeManager.getThemeInfo(virtualFile);

        initTopPanel();
        initVariablesTable();
        initBottomPanel();
    }

    private void initTopPanel() {
        JPanel topPanel = new JPanel(new BorderLayout());
        mainPanel.add(topPanel, BorderLayout.NORTH);

        filterField = new JTextField(20);
        // Asks the look and feel to draw the field as a search box.
        filterField.putClientProperty("JTextField.variant", "search");
        topPanel.add(filterField, BorderLayout.LINE_START);

        resetAction = new AbstractAction(message("ThemeVariablesPage.reset")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Sets every variable back to its base value. Reset stays enabled afterwards if
                // the list still differs from the manager's map, for example after variables were
                // added.
                themeVariables.forEach(v -> v.setValue(v.getBaseValue()));
                variablesTable.repaint();
                revertAction.setEnabled(false);
                resetAction.setEnabled(isModified());
            }
        };
        resetAction.setEnabled(false);
        resetAction.putValue(AbstractAction.SHORT_DESCRIPTION,
                message("ThemeVariablesPage.resetDescription"));
        topPanel.add(
                RelativeFont.BOLD.install(new SwingActionLink(resetAction)),
                BorderLayout.LINE_END);
    }

    @SuppressWarnings("ConstantConditions")
    private void initVariablesTable() {
        // Must run before the map below is fetched, since the list built from that map is both
        // what the table edits and what isModified compares against.
        themeManager.readProjectThemeVariables(themeInfo);
        themeVariables = themeManager.getThemeVariables(themeInfo.getThemeName()).values()
                .stream()
                .map(ThemeVariable::copy)
                .collect(Collectors.toList());

        variablesTableModel = new ThemeVariablesTableModel(themeVariables);
        variablesTable = new JBTable(variablesTableModel) {
            @Override
            public Object getValueAt(int row, int column) {
                // Returns null instead of throwing when a row index falls outside the model, such
                // as a repaint between a list change and its model event.
                try {
                    return super.getValueAt(row, column);
                } catch (IndexOutOfBoundsException ex) {
                    return null;
                }
            }
        };
        variablesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        variablesTable.setDefaultRenderer(String.class,
                new ThemeVariablesCellRenderer(this));

        TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(variablesTableModel) {
            @Override
            public int getViewRowCount() {
                return super.getViewRowCount();
            }
        };

        // Each keystroke installs a fresh filter built from the whole field text.
        filterField.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent e) {
                sorter.setRowFilter(new ThemeVariablesRowFilter(filterField.getText()));
            }
        });

        // Completion names are taken from the list as it stands at init time.
        List<String> variableNames = themeVariables.stream()
                .map(ThemeVariable::getName)
                .collect(Collectors.toList());
        TextFieldWithAutoCompletion.StringsCompletionProvider stringsCompletionProvider =
                new TextFieldWithAutoCompletion.StringsCompletionProvider(variableNames, null);
        ThemeVariableAutoCompletionField textField =
                new ThemeVariableAutoCompletionField(project, stringsCompletionProvider, true);
        // Column 1 cells are edited through the auto-completion field, offering the variable names
        // above.
        variablesTable.getColumnModel().getColumn(1)
                .setCellEditor(new ThemeVariablesCellEditor(this, textField));
        variablesTable.setRowSorter(sorter);

        ToolbarDecorator tableDecorator = ToolbarDecorator.createDecorator(variablesTable)
                .setToolbarPosition(ActionToolbarPosition.TOP)
                .setAddAction(button -> addThemeVariable())
                .setEditAction(button -> editThemeVariable())
                .setRemoveAction(button -> removeThemeVariable());

        // Sets only the selected variable back to its base value; it is enabled only while that
        // variable is overridden.
        revertAction = new DumbAwareActionButton(message("ThemeVariablesPage.baseDescription"),
                CubaIcons.Actions.RESET) {
            @Override
            public void actionPerformed(AnActionEvent e) {
                ThemeVariable themeVariable = getSelectedVariable();
                if (themeVariable == null) {
                    return;
                }

                themeVariable.setValue(themeVariable.getBaseValue());
                variablesTable.repaint();
                revertAction.setEnabled(false);
                resetAction.setEnabled(isModified());
            }

            @Override
            public @NotNull ActionUpdateThread getActionUpdateThread() {
                // Updates of this button run on the event dispatch thread.
                return ActionUpdateThread.EDT;
            }
        };
        revertAction.setEnabled(false);

        // Runs after a cell edit stores a value, so revert and reset reflect the new value at
        // once.
        variablesTableModel.setValueSetListener(() -> {
            ThemeVariable selectedVariable = getSelectedVariable();
            revertAction.setEnabled(selectedVariable != null && selectedVariable.isOverridden());
            resetAction.setEnabled(isModified());
        });

        tableDecorator.addExtraAction(revertAction);
        tableDecorator.setAddActionName(message("ThemeVariablesPage.addButton"));
        tableDecorator.setEditActionName(message("ThemeVariablesPage.editButton"));
        // Edit and remove are offered only for project variables; the same check guards both.
        tableDecorator.setEditActionUpdater(e -> {
            ThemeVariable selectedVariable = getSelectedVariable();
            return selectedVariable != null && selectedVariable.isProjectVariable();
        });
        tableDecorator.setRemoveActionName(message("ThemeVariablesPage.removeButton"));
        tableDecorator.setRemoveActionUpdater(e -> {
            ThemeVariable selectedVariable = getSelectedVariable();
            return selectedVariable != null && selectedVariable.isProjectVariable();
        });

        mainPanel.add(tableDecorator.createPanel(), BorderLayout.CENTER);
    }

    private void initBottomPanel() {
        JLabel comment = new JLabel();
        variablesTable.getSelectionModel().addListSelectionListener(e -> {
            // Skips intermediate events while the selection is still changing, so the pane updates
            // once per change.
            if (e.getValueIsAdjusting()) {
                return;
            }

            ThemeVariable themeVariable = getSelectedVariable();
            comment.setText(themeVariable == null ? null : getProcessedComment(themeVariable));
            revertAction.setEnabled(themeVariable != null && themeVariable.isOverridden());
        });

        JScrollPane commentPane = ScrollPaneFactory.createScrollPane(comment, true);
        commentPane.setPreferredSize(new Dimension(-1, COMMENT_PANE_HEIGHT));
        mainPanel.add(commentPane, BorderLayout.SOUTH);

    }

    private String getProcessedComment(@NotNull ThemeVariable themeVariable) {
        // Newlines become HTML breaks so the label shows multi-line comments: "a\nb" becomes
        // "<html>a<br>b</html>". getComment must not return null here.
        return "<html>" + themeVariable.getComment().replaceAll("\n", "<br>") + "</html>";
    }

    /**
     * @return selected variable element or null if nothing is selected
     */
    @Nullable
    final ThemeVariable getSelectedVariable() {
        int selectedRow = variablesTable.getSelectedRow();
        // The row-count check covers a selection left over after rows were filtered out or
        // removed.
        if (selectedRow == -1 || selectedRow >= variablesTable.getRowCount()) {
            return null;
        }

        // The view index is mapped back to the list; with a filter showing only model rows 3 and
        // 7, view row 1 gives model row 7.
        int modelRow = variablesTable.convertRowIndexToModel(selectedRow);
        return themeVariables.get(modelRow);
    }

    /**
     * Save theme variables from temporary list
     */
    private void commit() {
        // Saving is skipped while the project is not yet initialized, so those edits stay only in
        // the list.
        if (project.isInitialized()) {
            themeManager.saveThemeVariables(themeInfo, themeVariables);
        }
    }

    private void addThemeVariable() {
        ThemeVariableEditDialog editDialog = new ThemeVariableEditDialog(project, themeVariables);
        editDialog.show();

        if (editDialog.isOK()) {
            ThemeVariable themeVariable = editDialog.getThemeVariable();
            // The dialog's result is appended to the working list, so its model row is the last
            // index.
            themeVariables.add(themeVariable);
            variablesTableModel.fireTableDataChanged();

            // The variable appended just now is selected at its view row, when the filter shows it.
            int viewIndex = variablesTable.convertRowIndexToView(themeVariables.size() - 1);
            // -1 means the current filter hides the new row, so nothing is selected.
            if (viewIndex != -1) {
                int[] row = {viewIndex};
                TableUtil.selectRows(variablesTable, row);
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

        ThemeVariableEditDialog editDialog = new ThemeVariableEditDialog(project, selectedVariable, themeVariables);
        editDialog.show();

        // The view row is captured first because fireTableDataChanged clears the table's
        // selection; it is then restored.
        int[] row = {variablesTable.getSelectedRow()};
        if (editDialog.isOK()) {
            variablesTableModel.fireTableDataChanged();
            TableUtil.selectRows(variablesTable, row);
            resetAction.setEnabled(isModified());
        }
    }

    private void removeThemeVariable() {
        ThemeVariable themeVariable = getSelectedVariable();
        if (themeVariable == null) {
            return;
        }

        // Selection is cleared before removal so selection listeners never look up a row that is
        // about to vanish.
        variablesTable.clearSelection();
        themeVariables.remove(themeVariable);
        variablesTableModel.fireTableDataChanged();
        resetAction.setEnabled(isModified());
    }

    // FileEditor
    @Override
    public @NotNull JComponent getComponent() {
        //noinspection ConstantConditions
        return mainPanel;
    }

    @Override
    public @Nullable JComponent getPreferredFocusedComponent() {
        return null;
    }

    @Override
    public @NotNull String getName() {
        //noinspection ConstantConditions
        return editorType.getName();
    }

    @Override
    public void setState(@NotNull FileEditorState state) {
    }

    @Override
    public boolean isModified() {
        // Before the first init themeInfo is null, so the editor reports no changes.
        if (themeInfo != null) {
            Map<String, ThemeVariable> appliedThemeVariables =
                    themeManager.getThemeVariables(themeInfo.getThemeName());

            // A size difference means a variable was added or removed.
            if (appliedThemeVariables.size() != themeVariables.size()) {
                return true;
            }

            for (ThemeVariable themeVariable : themeVariables) {
                ThemeVariable appliedVar = appliedThemeVariables.get(themeVariable.getName());
                // Values are compared for every variable, comments only for project variables; a
                // variable whose name is absent from the map counts as a change.
                if (appliedVar == null
                        || !Objects.equals(themeVariable.getValue(), appliedVar.getValue())
                        || (themeVariable.isProjectVariable()
                            && !Objects.equals(themeVariable.getComment(), appliedVar.getComment()))) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void selectNotify() {
        // The panel is rebuilt from the manager on every selection; edits made earlier were saved
        // by deselectNotify.
        init();
    }

    @Override
    public void deselectNotify() {
        // Leaving the tab saves the working list.
        commit();
    }

    @Override
    public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {

    }

    @Override
    public void removePropertyChangeListener(@NotNull PropertyChangeListener listener) {
    }

    @Override
    public @Nullable BackgroundEditorHighlighter getBackgroundHighlighter() {
        return null;
    }

    @Override
    public @Nullable FileEditorLocation getCurrentLocation() {
        return null;
    }

    @Override
    public @Nullable VirtualFile getFile() {
        return virtualFile;
    }

    @Override
    public void dispose() {

    }

    /**
     * Theme variables table filter. Filtering by variable name with "contains" statement.
     */
    static class ThemeVariablesRowFilter extends RowFilter<TableModel, Integer> {

        private final String filterText;

        ThemeVariablesRowFilter(String filterText) {
            this.filterText = filterText;
        }

        @Override
        public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
            // Matching is a case-sensitive substring test: "color" matches "button-color" but not
            // "Color"; blank text keeps every row.
            String variableName = entry.getStringValue(NAME_COL_IDX);
            return StringUtils.isBlank(filterText) || variableName.contains(filterText);
        }
    }

    static class ThemeVariablesCellRenderer extends DefaultTableCellRenderer {

        final ThemeVariablesEditor editor;

        ThemeVariablesCellRenderer(ThemeVariablesEditor editor) {
            this.editor = editor;
        }

        @Override
        public Component getTableCellRendererComponent(
                JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {

            Component c;
            try {
                // The base renderer runs first; setEnabled then changes the component it returned.
                c = super.getTableCellRendererComponent(table, value, selected, hasFocus, row, column);

                // grey out base values on unselected rows
                int modelRow = editor.variablesTable.convertRowIndexToModel(row);
                // Rows showing a base value are drawn disabled (greyed) unless selected.
                setEnabled(!editor.themeVariables.get(modelRow).isBaseValue() || selected);
            } catch (ArrayIndexOutOfBoundsException e) {
                // With no list entry for the row the cell is still drawn, but disabled.
                setEnabled(false); // row is out of range of the variables list
                c = super.getTableCellRendererComponent(table, value, selected, hasFocus, row, column);
            }
            return c;

        }
    }
}
