/*
 * Settings page that edits an ordered list of source and destination directory pairs, shown as a
 * two-column table that reads the directories list directly. loadFromState fills the list from the
 * project state and uses default directories when the stored list is empty. Toolbar actions and
 * cell edits change the list in place and set isModified. saveToState finishes any open cell edit,
 * writes the list back and notifies subscribers on the project message bus. The table model reads
 * directories on every call, so replacing the list only needs a UI refresh.
 */
package com.telsaria.studio.intellij.ui.settings;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.backend.config.HotDeploySettingsListener;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.msg.SettingsBundle;
import com.telsaria.studio.backend.pm.HotDeployDirectoriesHelper;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.intellij.ui.table.JBTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

import one.util.streamex.StreamEx;

public class HotDeployConfiguration extends SettingsPageController<ProjectState> {
    private JPanel mainPanel;
    private JBTable directoriesTable;
    private JComponent actionsPanel;
    private Project project;
    /**
     * Shared with the inner TableModel, which reads and writes rows here. loadFromState may
     * replace it with the state's list or with a new list of defaults.
     */
    List<Pair<String, String>> directories;
    private ActionToolbar toolbar;

    public HotDeployConfiguration(Project project) {
        // Builds the panel, table and toolbar; toolbar and directoriesTable are null until this
        // returns, so the lines below depend on it.
        $$$setupUI$$$();
        directories = new ArrayList<>();
        this.project = project;
        toolbar.setTargetComponent(directoriesTable);
        directoriesTable.setModel(new TableModel());
        // Row height is the bold table font's line height plus 4 pixels of padding.
        int fontSize = directoriesTable.getFontMetrics(UIManager.getFont("Table.font").deriveFont(Font.BOLD)).getHeight();
        directoriesTable.setRowHeight(fontSize + 4);
    }

    @Override
    protected ProjectState getState() {
        // The default project gives a null state; only a real project supplies PluginProjectConfig
        // state.
        return project.isDefault() ? null : PluginProjectConfig.getInstance(project).getState();
    }

    @Override
    protected void validate() {

    }

    @Override
    protected void saveToState(ProjectState state) {
        // Stopping an active editor first passes the text being typed through setValueAt, so the
        // saved list includes it.
        TableCellEditor cellEditor = directoriesTable.getCellEditor();
        if (cellEditor != null) {
            cellEditor.stopCellEditing();
        }
        state.setHotDeployDirectories(directories);
        // syncPublisher delivers the event to subscribers of the hot deploy topic before this
        // method returns.
        project.getMessageBus().syncPublisher(HotDeploySettingsListener.HOT_DEPLOY_SETTINGS_TOPIC).onHotDeploySettingsChanged();
    }

    @Override
    protected void loadFromState(ProjectState state) {
        // When the stored list is empty, defaults from HotDeployDirectoriesHelper are turned into
        // string pairs. They reach the state only when saveToState runs.
        directories = state.getHotDeployDirectories();
        if (directories.isEmpty()) {
            HotDeployDirectoriesHelper helper = project.getComponent(HotDeployDirectoriesHelper.class);
            directories = StreamEx.of(helper.getDefaultHotDeployDirectories())
                    .map(pair -> new Pair<>(pair.getFirst().toString(), pair.getSecond().toString()))
                    .toList();
        }
        // Makes the table query the model again, so it shows the replaced list.
        directoriesTable.updateUI();
    }

    @Override
    public void reset() {
        super.reset();
        // Leaves the page unmodified after a reset, also when defaults were filled in for an empty
        // list.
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
        // Each enabled check runs when the toolbar updates. Remove needs a selection. Move up
        // needs a selected row above 0. Move down needs a selection that is not the last row: with
        // 3 rows, rows 0 and 1 qualify.
        DefaultActionGroup group = new DefaultActionGroup(
                createAction("Add", AllIcons.General.Add, this::addDirectory, () -> true),
                createAction("Remove", AllIcons.General.Remove, this::removeDirectory, this::isAnySelected),
                createAction("Move up", AllIcons.Actions.MoveUp, this::moveUp, () -> directoriesTable.getSelectedRow() > 0),
                createAction("Move down", AllIcons.Actions.MoveDown, this::moveDown, () ->
                        directoriesTable.getSelectedRow() < directories.size() - 1
                                && isAnySelected()
                ));
        // false makes the toolbar vertical; it is placed on the east side of the main panel.
        toolbar = ActionManager.getInstance().createActionToolbar(
                "hotDeployConfiguration",
                group,
                false
        );
        actionsPanel = toolbar.getComponent();
    }

    private AnAction createAction(String text, Icon icon, Runnable runnable, Supplier<Boolean> enabled) {
        // No description is passed to the action.
        return new HotDeployAction(this, text, null, icon, enabled, runnable);
    }

    private void addDirectory() {
        // A new row starts with two empty strings and is selected so it can be filled in at once.
        directories.add(new Pair<>("", ""));
        refresh();
        directoriesTable.changeSelection(directories.size() - 1, 0, false, false);
        isModified = true;
    }

    private void removeDirectory() {
        int row = directoriesTable.getSelectedRow();
        // Remove is disabled while getSelectedRow is -1, so a row index is always present here.
        directories.remove(row);
        refresh();
        isModified = true;
    }

    private void moveDown() {
        int row = directoriesTable.getSelectedRow();
        Pair<String, String> pair = directories.get(row);
        directories.add(row + 1, pair);
        directories.remove(row);
        refresh();
        directoriesTable.changeSelection(row + 1, 0, false, false);
        isModified = true;
    }

    private void moveUp() {
        int row = directoriesTable.getSelectedRow();
        Pair<String, String> pair = directories.get(row);
        // Removing before inserting keeps the target index valid. For [A,B,C] with row 1 this
        // gives [A,C], then [B,A,C], and the selection moves to row 0.
        directories.remove(row);
        directories.add(row - 1, pair);
        refresh();
        directoriesTable.changeSelection(row - 1, 0, false, false);
        isModified = true;
    }

    private void refresh() {
        // The model stores no rows, so instead of firing model events the table is refreshed and
        // reads directories again.
        directoriesTable.updateUI();
    }

    private boolean isAnySelected() {
        // JTable returns -1 when no row is selected.
        return directoriesTable.getSelectedRow() != -1;
    }

    /**
     * Row count and cell values all come from the enclosing directories list, not from
     * DefaultTableModel's own data.
     */
    private class TableModel extends DefaultTableModel {

        public TableModel() {
            // Only the column names are used here; the initial row count of 0 is overridden by
            // getRowCount.
            super(convertToVector(new String[]{"Source dir relative to project root", "Destination dir relative " +
                    "to Tomcat root"}), 0);
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 0 || column == 1;
        }

        @Override
        public int getRowCount() {
            return directories.size();
        }

        @Override
        public Object getValueAt(int row, int column) {
            Pair<String, String> pair = directories.get(row);
            if (column == 0) {
                // Column 0 returns the source dir; any other column index returns the destination.
                return pair.first;
            } else {
                return pair.second;
            }
        }

        @Override
        public void setValueAt(Object aValue, int row, int column) {
            // Any cell edit marks the page modified, even when the text is unchanged.
            isModified = true;
            Pair<String, String> existingPair = directories.get(row);
            Pair<String, String> newPair;
            if (column == 0) {
                // The pair is replaced rather than changed: the new pair keeps the other column's
                // value and takes the edited one.
                newPair = new Pair<>((String) aValue, existingPair.second);
            } else {
                newPair = new Pair<>(existingPair.first, (String) aValue);
            }
            // Removing and then adding at the same index keeps the row in its position.
            directories.remove(row);
            directories.add(row, newPair);
        }
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    private void $$$setupUI$$$() {
        // Must run first, because actionsPanel and toolbar are created there and used below and in
        // the constructor.
        createUIComponents();
        mainPanel = new JPanel();
        // The toolbar goes on the east side and the scrollable table fills the center.
        mainPanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(actionsPanel, BorderLayout.EAST);
        final JScrollPane scrollPane1 = new JScrollPane();
        mainPanel.add(scrollPane1, BorderLayout.CENTER);
        directoriesTable = new JBTable();
        // Preferred visible table area is 450 by 200 pixels.
        directoriesTable.setPreferredScrollableViewportSize(new Dimension(450, 200));
        scrollPane1.setViewportView(directoriesTable);
    }

}
