/*
 * Lets the user choose which screen attribute containers should receive one entity attribute, then
 * adds it to each chosen one. The constructor builds the layout and a checkbox table model from
 * the candidate containers, then wires the select and deselect buttons. The table and both buttons
 * change the selected flags on the model's items in place. On OK, a write command passes each
 * checked container to a screen appender and, for persistent entities, adds the attribute to that
 * container's view. Containers whose view did not take the attribute are listed afterwards in a
 * separate dialog.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.ed.attr.AttributesContainerInfo;
import com.telsaria.studio.backend.ed.attr.ScreenAttributeAppender;
import com.telsaria.studio.backend.ed.attr.ViewAttributeAppender;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.ui.table.JBTable;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddAttributeToScreenDialog extends CubaDialogWrapper {
    private Project project;

    private Entity entity;
    private final EntityAttribute entityAttribute;
    /**
     * Candidate containers that createUIComponents turns into one table row each, so this must be
     * assigned before the layout is built.
     */
    private final List<AttributesContainerInfo> possibleContainers;

    private JPanel centerPanel;
    private JButton selectAllButton;
    private JButton deselectAllButton;
    private JBTable table;
    private AddAttributeToScreenDialogTableModel tableModel;

    public AddAttributeToScreenDialog(@NotNull Project project,
                                      Entity entity,
                                      EntityAttribute entityAttribute,
                                      List<AttributesContainerInfo> possibleContainers) {
        super(project);
        this.project = project;
        this.entity = entity;
        this.entityAttribute = entityAttribute;
        this.possibleContainers= possibleContainers;

        // Builds the panel, table and buttons first, because init() adds listeners to them and the
        // base init() asks createCenterPanel for centerPanel; swapping these two calls would leave
        // those fields null.
        $$$setupUI$$$();

        init();
        setTitle(EntityResourceBundle.message("AttributesAppendWindow.caption"));
    }

    @Override
    protected void init() {
        super.init();
        // Column 1 is the checkbox column, so it is kept narrow next to the container label.
        table.getColumnModel().getColumn(1).setPreferredWidth(30);

        selectAllButton.addActionListener(e -> {
            // The buttons change item flags directly, and fireTableDataChanged makes the table
            // repaint so the checkboxes show the new state.
            tableModel.items.forEach(item -> item.selected = true);
            tableModel.fireTableDataChanged();
        });

        deselectAllButton.addActionListener(e -> {
            tableModel.items.forEach(item -> item.selected = false);
            tableModel.fireTableDataChanged();
        });
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return centerPanel;
    }

    @Override
    protected void doOKAction() {
        // The write command runs only when at least one row is checked; the dialog closes through
        // super.doOKAction either way.
        if (StreamEx.of(tableModel.items).anyMatch(item -> item.selected)) {
            WriteCommandAction.runWriteCommandAction(project, "Add attribute", null,
                    this::commit);
        }
        super.doOKAction();
    }

    private void createUIComponents() {
        // Wraps possibleContainers in items that all start unchecked; the table is created here
        // because the layout code below places it.
        tableModel = new AddAttributeToScreenDialogTableModel(possibleContainers, entityAttribute);
        table = new JBTable(tableModel);
    }

    private void commit() {
        // Collects the containers whose view rejected the attribute, so they can be reported after
        // the loop.
        ArrayList<AttributesContainerInfo> notAddedContainers = new ArrayList<>();
        tableModel.items.forEach(item -> {
            if (item.selected) {
                new ScreenAttributeAppender(project, item.containerInfo, entity, entityAttribute).execute();
            }
            // Non-persistent entities get only the screen change; view updates are skipped for
            // them and for unchecked rows.
            if (!item.selected || entity.isNonPersistent()) {
                return;
            }
            ViewAttributeAppender viewAttributeAppender = new ViewAttributeAppender(project, entity,
                    item.containerInfo.getViewName(), Collections.singleton(entityAttribute));
            // A non-empty not-added set means the view did not take this attribute, so the
            // container is kept for the report.
            if (!viewAttributeAppender.run().getNotAddedAttributes().isEmpty()) {
                notAddedContainers.add(item.containerInfo);
            }
        });
        // invokeLater shows the report on a later event cycle, after the write command has
        // returned, and only when something was not added.
        ApplicationManager.getApplication().invokeLater(() -> {
            if (!notAddedContainers.isEmpty()) {
                new NotAddedViewAttributesDialog(project, entity,
                        notAddedContainers, entityAttribute).show();
            }
        });
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        createUIComponents();
        centerPanel = new JPanel();
        // Three rows in one column: description label, button row, then the scrolling table, which
        // alone gets WANT_GROW so it takes the spare height.
        centerPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JLabel label1 = new JLabel();
        loadLabelText(label1, ResourceBundle.getBundle("messages/EdBundle").getString("AttributesAppendWindow.descriptionMessage"));
        centerPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 5));
        centerPanel.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        selectAllButton = new JButton();
        loadButtonText(selectAllButton, ResourceBundle.getBundle("messages/EdBundle").getString("AttributesAppendWindow.selectAll"));
        panel1.add(selectAllButton);
        deselectAllButton = new JButton();
        loadButtonText(deselectAllButton, ResourceBundle.getBundle("messages/EdBundle").getString("AttributesAppendWindow.deselectAll"));
        panel1.add(deselectAllButton);
        final JScrollPane scrollPane1 = new JScrollPane();
        centerPanel.add(scrollPane1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JTable table1 = table;
        // With no row sorter, view row indexes stay equal to positions in tableModel.items, which
        // getValueAt and setValueAt rely on.
        table1.setAutoCreateRowSorter(false);
        scrollPane1.setViewportView(table1);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }

    /**
     * Strips '&' mnemonic markers from the text. For "Select &All", the '&' is met when 7
     * characters have been kept, so the label shows "Select All" with mnemonic 'A' at index 7.
     * "&&" yields a literal '&', a trailing '&' is dropped, and only the first marker becomes the
     * mnemonic; later markers are just removed.
     */
    private void loadLabelText(JLabel component, String text) {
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
     * Same parsing as loadLabelText, but the mnemonic is applied to a button through setMnemonic.
     */
    private void loadButtonText(AbstractButton component, String text) {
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
            component.setMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }
}
