/*
 * Shows a dialog that groups the given attribute containers by view name, one row per view, and
 * lets the user either name an extended view for each row or skip it. The constructor groups the
 * list and builds the form. It then calls init, which creates the table model from that grouping.
 * The model's items list is the state that both validation and the OK action read. Validation
 * rejects any unskipped row whose name is blank or already used by one of the entity's views. On
 * OK, unskipped rows are merged by new name into view extend tasks, which one ViewExtender
 * executes.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.ed.attr.AttributesContainerInfo;
import com.telsaria.studio.backend.ed.attr.ViewExtender;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.table.JBTable;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NotAddedViewAttributesDialog extends CubaDialogWrapper {

    private Project project;
    private Entity entity;
    /**
     * Maps each view name to its containers. The inner TableModel reads it, so it must be filled
     * before init runs. Rows follow this map's iteration order, not the order of the input list.
     */
    Map<String, List<AttributesContainerInfo>> containers;
    private EntityAttribute entityAttribute;
    private JTable table;

    private JPanel centerPanel;
    private JScrollPane scrollPane;
    private TableModel tableModel;

    public NotAddedViewAttributesDialog(@NotNull Project project
            , Entity entity
            , List<AttributesContainerInfo> containerInfoList
            , EntityAttribute entityAttribute) {
        super(project);

        this.project = project;
        this.entity = entity;

        // Must run before init, because init sets the model on the table and sizes the scroll
        // pane, and both are created here.
        $$$setupUI$$$();

        // Grouping happens before init because the TableModel constructor builds its rows from
        // this map.
        containers = StreamEx.of(containerInfoList)
                .groupingBy(AttributesContainerInfo::getViewName);

        this.entityAttribute = entityAttribute;

        setTitle(EntityResourceBundle.message("NotAddedViewAttributesWindow.caption"));

        // Calls the overridden init below. That method first runs the base setup, which takes its
        // content from createCenterPanel, and then installs the table model.
        init();
    }

    @Override
    protected void init() {
        super.init();

        // Creating the model here replaces whatever model the table had, so every later read of
        // rows goes through tableModel.items.
        tableModel = new TableModel();
        table.setModel(tableModel);

        scrollPane.setMinimumSize(new Dimension(480, 300));
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return centerPanel;
    }

    @Override
    protected void doOKAction() {
        // Keyed by the new view name, so rows that the user gave the same extended name end up as
        // a single task.
        Map<String, ViewExtender.ViewExtendTask> viewExtendTaskMap = new HashMap<>();

        for (TableItem item : tableModel.items) {
            if (item.skipped) {
                continue;
            }

            // Example: rows "browse" and "edit" are both named "myView". The first row creates a
            // task based on "browse". The second row finds that task and replaces it with one
            // based on "_base" that holds the containers of both rows.
            ViewExtender.ViewExtendTask task = viewExtendTaskMap.get(item.newName);
            if (task != null) {
                // The new list holds the existing task's containers followed by this row's
                // containers.
                List<AttributesContainerInfo> infoList = new ArrayList<>(task.getContainersToReplace());
                infoList.addAll(item.containers);

                viewExtendTaskMap.put(item.newName, new ViewExtender.ViewExtendTask(entity
                        , "_base"
                        , entityAttribute
                        , item.newName
                        , infoList
                ));
            } else {
                viewExtendTaskMap.put(item.newName, new ViewExtender.ViewExtendTask(entity
                        , item.baseName
                        , entityAttribute
                        , item.newName
                        , item.containers
                ));
            }
        }

        // All tasks run together through one ViewExtender before the base OK handling closes the
        // dialog.
        new ViewExtender(project, new ArrayList<>(viewExtendTaskMap.values())).execute();

        super.doOKAction();
    }

    private void createUIComponents() {
        table = new JBTable();
    }

    @Nullable
    @Override
    protected List<ValidationInfo> doValidateAll() {
        // Names of views that the entity already has. A new name must not collide with any of
        // them.
        Set<String> viewNames = StreamEx.of(entity.getViews())
                .map(View::getName)
                .toSet();

        // Yields one ValidationInfo per failing row, and an empty list when every row passes.
        // Skipped rows are never checked. Equal names on several rows are not flagged, because
        // doOKAction merges them.
        return StreamEx.of(tableModel.items)
                .map(item -> {
                    String viewName = item.newName;

                    if (!item.skipped) {
                        // Blank also covers null, which is newName's value until the user edits
                        // the cell.
                        if (StringUtils.isBlank(viewName)) {
                            return new ValidationInfo(EntityResourceBundle.message("NotAddedViewAttributesWindow.specifyViewName"
                                    , item.baseName));
                        }

                        if (viewNames.contains(viewName)) {
                            return new ValidationInfo(EntityResourceBundle.message("NotAddedViewAttributesWindow.viewAlreadyExists"
                                    , viewName));
                        }
                    }

                    return null;
                })
                .nonNull()
                .toList();
    }

    // IDE generated code.
    private void $$$setupUI$$$() {
        // The table must exist before it is placed in the scroll pane further down.
        createUIComponents();
        centerPanel = new JPanel();
        // Two rows in one column: the description label is fixed in row 0, and the scroll pane
        // fills and grows in row 1.
        centerPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JLabel label1 = new JLabel();
        this.$$$loadLabelText$$$(label1, ResourceBundle.getBundle("messages/EdBundle").getString("NotAddedViewAttributesWindow.description"));
        centerPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        scrollPane = new JScrollPane();
        centerPanel.add(scrollPane, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        scrollPane.setViewportView(table);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }

    /**
     * Strips '&' markers from the text. The first '&' followed by a character other than '&' marks
     * that character as the mnemonic, at its index in the stripped text. "&&" yields a literal
     * '&', and a trailing '&' is dropped by the break. Example: "Save &As" gives the text "Save
     * As" with mnemonic 'A' at index 5.
     */
    private void $$$loadLabelText$$$(JLabel component, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) break;
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setDisplayedMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    /**
     * One table row. newName stays null and skipped stays false until the user edits the row.
     */
    static class TableItem {
        List<AttributesContainerInfo> containers;
        String baseName;
        String newName;
        boolean skipped;

        TableItem(String viewName, List<AttributesContainerInfo> containers) {
            this.baseName = viewName;
            this.containers = containers;
        }
    }

    /**
     * The items list is the real data. The row count passed to the superclass only makes the
     * inherited getRowCount agree with the size of items.
     */
    class TableModel extends DefaultTableModel {

        final List<TableItem> items;

        TableModel() {
            super(new String[] { "View", "Extended view name", "Skip" }, containers.size());

            items = StreamEx.of(containers.entrySet())
                    .map(entry -> new TableItem(entry.getKey(), entry.getValue()))
                    .toList();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            if (column == 0)
                return false;

            // The name column is locked while the row is skipped. Any name typed earlier is kept,
            // but validation and OK ignore it.
            if (column == 1)
                return !items.get(row).skipped;

            return true;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Boolean for the skip column makes JTable render and edit that column as a checkbox.
            switch (columnIndex) {
                case 0:
                case 1:
                    return String.class;

                case 2:
                    return Boolean.class;

                default:
                    return super.getColumnClass(columnIndex);
            }
        }

        @Override
        public Object getValueAt(int row, int column) {
            TableItem item = items.get(row);

            switch (column) {
                case 0:
                    return item.baseName;

                case 1:
                    return item.newName;

                case 2:
                    return item.skipped;
            }

            return null;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            // The skip column accepts only Boolean values. The name column casts the value to
            // String, which also allows null.
            if (column == 2 && value instanceof Boolean) {
                items.get(row).skipped = (boolean) value;
            } else if (column == 1) {
                items.get(row).newName = (String) value;
            } else {
                super.setValueAt(value, row, column);
            }
        }
    }

}
