/*
 * A settings page that edits an ordered list of hot deploy directory mappings, each a source and a
 * destination string, in a table with a vertical toolbar for adding, removing and reordering rows.
 * loadFromState fills the table from ProjectState, or from HotDeployDirectoriesHelper defaults
 * when the stored list is empty. validate rejects empty cells and switches on red cell marking.
 * saveToState writes the rows back as pairs and notifies the hot deploy settings topic. The
 * inherited isModified flag is set by the table model on each change and by the move and remove
 * actions, and is cleared after loading and reset.
 */
package com.telsaria.studio.intellij.ui.settings;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.config.HotDeploySettingsListener;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.msg.SettingsBundle;
import com.telsaria.studio.backend.pm.HotDeployDirectoriesHelper;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.ColumnMetaInfo;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.EditableColumnMetaInfo;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.ui.cellvalidators.ValidatingTableCellRendererWrapper;
import com.intellij.ui.table.JBTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.table.TableCellEditor;

import kotlin.Pair;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class HotDeployConfiguration extends SettingsPageController<ProjectState> {
    private final TableModel tableModel;
    private JPanel mainPanel;
    private JBTable directoriesTable;
    private JComponent actionsPanel;
    private Project project;
    private ActionToolbar toolbar;
    /**
     * False until the first validate call, so new empty rows are not marked as errors while still
     * being filled in; nothing in this class sets it back to false afterwards.
     */
    private boolean validationOn;

    public HotDeployConfiguration(Project project) {
        // Runs first because it creates the toolbar and table used below; the toolbar's enable
        // checks read tableModel only when they run, so creating the model afterwards is fine.
        setupUI();
        tableModel = new TableModel();
        validationOn = false;
        this.project = project;
        toolbar.setTargetComponent(directoriesTable);

        directoriesTable.setModel(tableModel);
        // Row height is the height of the bold table font plus 4 pixels of padding.
        directoriesTable.setRowHeight(directoriesTable.getFontMetrics(UIManager.getFont("Table.font").deriveFont(Font.BOLD)).getHeight() + 4);

        ValidatingTableCellRendererWrapper wrapper = new ValidatingTableCellRendererWrapper(directoriesTable.getDefaultRenderer(String.class))
                .withCellValidator((value, row, column) -> {
                    if (validationOn && StringUtils.isEmpty((String) value))
                        return new ValidationInfo("Empty value is forbidden");
                    return null;
                });
        directoriesTable.setDefaultRenderer(String.class, wrapper);
    }

    @Override
    protected ProjectState getState() {
        return project.isDefault() ? null : PluginProjectConfig.getInstance(project).getState();
    }

    @Override
    protected void validate() throws ConfigurationException {
        // Commits an in-progress cell edit first so the typed text reaches the model before it is
        // checked.
        stopEdit();
        validationOn = true;
        // A row fails if either its source or its destination is null or empty; the repaint lets
        // the renderer, now with validationOn set, mark the empty cells.
        if (tableModel.getData().stream().anyMatch(directory -> StringUtils.isEmpty(directory.to) || StringUtils.isEmpty(directory.from))) {
            directoriesTable.repaint();
            throw new ConfigurationException("Empty values are forbidden");
        }
    }

    @Override
    protected void saveToState(ProjectState state) {
        stopEdit();
        // Rows go into the state in table order as (from, to) pairs.
        state.setHotDeployDirectories(
                StreamEx.of(tableModel.getData())
                        .map(directory -> new Pair<>(directory.from, directory.to))
                        .collect(Collectors.toList())
        );
        // Subscribers to HOT_DEPLOY_SETTINGS_TOPIC are notified synchronously on each save call.
        project.getMessageBus().syncPublisher(HotDeploySettingsListener.HOT_DEPLOY_SETTINGS_TOPIC).onHotDeploySettingsChanged();
    }

    private void stopEdit() {
        TableCellEditor editor = directoriesTable.getCellEditor();
        if (editor != null)
            editor.stopCellEditing();
    }

    @Override
    protected void loadFromState(ProjectState state) {
        List<Pair<String, String>> hotDeployDirectories = state.getHotDeployDirectories();
        // The defaults are converted with toString and only shown in the table; the stored list
        // stays empty until a save writes the rows.
        if (hotDeployDirectories.isEmpty()) {
            HotDeployDirectoriesHelper helper = (HotDeployDirectoriesHelper) project.getComponent(HotDeployDirectoriesHelper.class);
            hotDeployDirectories = StreamEx.of(helper.getDefaultHotDeployDirectories())
                    .map(pair -> new Pair<>(pair.getFirst().toString(), pair.getSecond().toString()))
                    .toList();
        }
        tableModel.setData(
                StreamEx.of(hotDeployDirectories)
                        .map(pair -> new HotDeployDirectory(pair.getFirst(), pair.getSecond()))
                        .toList()
        );
        // Cleared after setData so that loading, defaults included, leaves the page unmodified
        // even though the model's fireTableDataChanged override sets the flag.
        isModified = false;
    }

    @Override
    public void reset() {
        super.reset();
        // Set after super.reset(), overriding whatever it left, so the page counts as unmodified
        // after a reset.
        isModified = false;
    }

    @Override
    protected JComponent getMainPanel() {
        return mainPanel;
    }

    public String getDisplayName() {
        return SettingsBundle.message("SettingsPage.hotDeploySettings");
    }

    private void createUIComponents() {
        // Enable rules with three rows: Move up is off for row 0 and when nothing is selected
        // (-1), and Move down is off for row 2 and when nothing is selected.
        DefaultActionGroup actionGroup = new DefaultActionGroup(
                createAction("Add", AllIcons.General.Add, this::addDirectory, () -> true),
                createAction("Remove", AllIcons.General.Remove, this::removeDirectory, this::isAnySelected),
                createAction("Move up", AllIcons.Actions.MoveUp, this::moveUp, () -> directoriesTable.getSelectedRow() > 0),
                createAction("Move down", AllIcons.Actions.MoveDown, this::moveDown, () -> directoriesTable.getSelectedRow() < tableModel.size() - 1 && isAnySelected())
        );
        // The false argument makes the toolbar vertical, matching its place on the panel's east
        // side.
        toolbar = ActionManager.getInstance().createActionToolbar("hotDeployConfiguration", actionGroup, false);
        actionsPanel = toolbar.getComponent();
    }

    private AnAction createAction(String text, Icon icon, Runnable action, Supplier<Boolean> enabled) {
        return new AnAction(text, null, icon) {
            @Override
            public void update(@NotNull AnActionEvent e) {
                super.update(e);
                // The enabled state is recomputed from the supplier on each toolbar update, so it
                // follows the current selection and row count.
                e.getPresentation().setEnabled(enabled.get());
            }

            @NotNull
            @Override
            public ActionUpdateThread getActionUpdateThread() {
                // Updates run on the EDT because the enable suppliers read the Swing table's
                // selection.
                return ActionUpdateThread.EDT;
            }

            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                action.run();
            }
        };
    }

    private void addDirectory() {
        stopEdit();
        tableModel.addRow(new HotDeployDirectory("", ""));
        // Selects the new last row in column 0 so it is ready for editing.
        directoriesTable.changeSelection(tableModel.size() - 1, 0, false, false);
    }

    private void removeDirectory() {
        stopEdit();
        int selectedRow = directoriesTable.getSelectedRow();
        // Remove is enabled only while a row is selected, so selectedRow should be a valid index
        // here.
        tableModel.removeRow(selectedRow);
        isModified = true;
    }

    private void moveDown() {
        stopEdit();
        int selectedRow = directoriesTable.getSelectedRow();
        HotDeployDirectory directory = tableModel.getData().get(selectedRow);
        tableModel.removeRow(selectedRow);
        // Example: rows [A, B, C] with row 0 selected become [B, C] after the removal, then [B, A,
        // C], and the selection follows A to row 1.
        tableModel.addRow(selectedRow + 1, directory);
        directoriesTable.changeSelection(selectedRow + 1, 0, false, false);
        isModified = true;
    }

    private void moveUp() {
        stopEdit();
        int selectedRow = directoriesTable.getSelectedRow();
        HotDeployDirectory directory = tableModel.getData().get(selectedRow);
        tableModel.removeRow(selectedRow);
        // Move up is enabled only for selectedRow > 0, so the target index is at least 0.
        tableModel.addRow(selectedRow - 1, directory);
        directoriesTable.changeSelection(selectedRow - 1, 0, false, false);
        isModified = true;
    }

    private boolean isAnySelected() {
        return directoriesTable.getSelectedRow() != -1;
    }

    private void setupUI() {
        // Called first so actionsPanel exists before it is added on the east side.
        createUIComponents();
        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(actionsPanel, BorderLayout.EAST);
        final JScrollPane scrollPane1 = new JScrollPane();
        mainPanel.add(scrollPane1, BorderLayout.CENTER);
        directoriesTable = new JBTable();
        // The table asks for a 450 by 200 pixel viewport inside the scroll pane.
        directoriesTable.setPreferredScrollableViewportSize(new Dimension(450, 200));
        scrollPane1.setViewportView(directoriesTable);
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    class TableModel extends CubaAbstractTableModel<HotDeployDirectory> {

        TableModel() {
            super();
            init();
        }

        @NotNull
        @Override
        protected List<ColumnMetaInfo<HotDeployDirectory, ?>> createColumnMetaInfo() {
            return ImmutableList.of(
                    new EditableColumnMetaInfo<>("Source dir relative to project root", dir -> dir.from, (dir, from) -> dir.from = from, String.class),
                    new EditableColumnMetaInfo<>("Destination directory", dir -> dir.to, (dir, to) -> dir.to = to, String.class)
            );
        }

        @Override
        public void fireTableDataChanged() {
            super.fireTableDataChanged();
            // Each change the model reports marks the page modified; loadFromState and reset clear
            // the flag again after loading.
            isModified = true;
        }
    }

}
