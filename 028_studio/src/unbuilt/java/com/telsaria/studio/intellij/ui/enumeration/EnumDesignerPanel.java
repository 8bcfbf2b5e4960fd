package com.telsaria.studio.intellij.ui.enumeration;

import com.telsaria.studio.backend.model.Enum;
import com.telsaria.studio.backend.model.EnumModel;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.keymap.Keymap;
import com.intellij.openapi.keymap.KeymapManager;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.ui.JBColor;
import com.intellij.util.Consumer;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * UI editor of enumerations content (set of values).
 */
public class EnumDesignerPanel {

    /**
     * Applies the edited model outside this panel. commit() calls it after every add, remove or
     * changed cell; exceptions it throws are printed and do not reach the UI.
     */
    private final Consumer<EnumModel> commitCallback;
    final Consumer<Enum.Type> changeTypeCallback;
    private final Runnable renameCallback;
    private final Runnable moveCallback;
    Module module;

    private JPanel centerPanel;
    private JPanel contentPanel;
    private JLabel errorText;
    private TextFieldWithInlineEdit classNameField;
    private TextFieldWithInlineEdit packageNameField;
    JRadioButton idStringRadio;
    private JRadioButton idIntegerRadio;
    JTable valuesTable;
    private JScrollPane scrollPane;
    private JPanel placeholderPanel;
    JPanel tablePanel;
    private JPanel errorPanel;

    private ActionToolbar toolbar;

    /**
     * Placeholder model, so code that reads enumModel before the first activate() still has a
     * model to work with.
     */
    EnumModel enumModel = new EnumModel("_");
    ValuesModel tableModel;

    /**
     * True only while activate() is pushing a model into the widgets. The finally block resets it
     * even if a step throws.
     */
    boolean activating = false;
    Project project;

    public EnumDesignerPanel(Project project, Module module, Consumer<EnumModel> commitCallback, Consumer<Enum.Type> changeTypeCallback,
                             Runnable renameCallback, Runnable moveCallback) {
        // Must run first: init() and the field assignments below rely on the components it
        // creates.
        $$$setupUI$$$();
        this.project = project;
        this.module = module;
        this.commitCallback = commitCallback;
        this.changeTypeCallback = changeTypeCallback;
        this.renameCallback = renameCallback;
        this.moveCallback = moveCallback;
        init();
    }

    /**
     * Shows a model loaded from outside. The error panel is swapped back out, the selected value
     * is kept by name, and type-dependent editors are rebuilt.
     */
    public void activate(EnumModel enumModel) {
        activating = true;
        try {
            // After init() only one child ever sits in centerPanel: either contentPanel or
            // errorPanel.
            if (centerPanel.getComponent(0) == errorPanel) {
                // uninstall error panel
                centerPanel.remove(errorPanel);
                centerPanel.add(contentPanel, BorderLayout.CENTER);

                centerPanel.revalidate();
                centerPanel.repaint();
            }

            // Must run while this.enumModel is still the old model, because it looks up the old
            // selected row's name there.
            int newSelectedRow = findNewSelectionRow(enumModel);

            // Also runs before the assignment below, since updateModel() compares sizes against
            // panel.enumModel.
            tableModel.updateModel(enumModel);
            this.enumModel = enumModel;
            valuesTable.revalidate();
            valuesTable.repaint();

            if (newSelectedRow != -1) {
                valuesTable.changeSelection(newSelectedRow, 0, false, false);
            } else {
                valuesTable.clearSelection();
            }

            classNameField.setText(this.enumModel.getClassName());
            packageNameField.setText(this.enumModel.getPackageName());

            idStringRadio.setSelected(this.enumModel.getType() == Enum.Type.String);
            idIntegerRadio.setSelected(this.enumModel.getType() == Enum.Type.Integer);

            // The Value column editor depends on the id type, so it is rebuilt after every model
            // change.
            updateTableEditors();
            updateNoValuesPlaceholderVisibility();
        } finally {
            activating = false;
        }
    }

    public JPanel getCenterPanel() {
        return centerPanel;
    }

    public JComponent getPreferredFocusedComponent() {
        return valuesTable;
    }

    private void init() {
        // The two radios share a ButtonGroup, so switching to either one selects or deselects
        // idStringRadio. One listener therefore sees every type change.
        idStringRadio.addItemListener(new TypeChangeListener(this));

        placeholderPanel = createPlaceholderPanel();

        tablePanel.setBorder(JBUI.Borders.customLine(JBColor.border(), 1));
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        tableModel = new ValuesModel(this);
        valuesTable.setModel(tableModel);
        valuesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Truncates toward zero, e.g. a 16 px row becomes (int) 22.4 = 22 px.
        valuesTable.setRowHeight((int) (valuesTable.getRowHeight() * 1.4));

        ActionGroup actionGroup = new DefaultActionGroup(
                new AddValueAction(this),
                new RemoveValueAction(this),
                new EditLocalizationMessageAction(this)
        );
        toolbar = ActionManager.getInstance().createActionToolbar("EnumDesigner", actionGroup, true);
        // Actions resolve their data context from the table panel rather than from the focused
        // cell editor.
        toolbar.setTargetComponent(tablePanel);

        // Lets the panel hold focus when the table is replaced by the placeholder, so the
        // shortcuts registered on centerPanel keep working.
        tablePanel.setFocusable(true);
        tablePanel.add(toolbar.getComponent(), BorderLayout.NORTH);

        // Keep error panel correct
        centerPanel.remove(errorPanel);
        // BoxLayout honours maximum sizes, so the width cap set below takes effect. The
        // BorderLayout from setup would stretch contentPanel to the full width.
        centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.X_AXIS));

        // Caps the editor at roughly the width of 80 characters; height is unbounded.
        contentPanel.setMaximumSize(new Dimension(getMaxWidth(), Integer.MAX_VALUE));
    }

    /**
     * Returns the index in newModel of the first value whose name matches the currently selected
     * one. Returns -1 if nothing is selected or no name matches.
     */
    private int findNewSelectionRow(EnumModel newModel) {
        int newSelectedRow = -1;
        int prevSelectedRow = valuesTable.getSelectedRow();
        // The selection can point past the end of the current list, so it is bounds-checked before
        // indexing.
        if (prevSelectedRow != -1 && prevSelectedRow < enumModel.getValues().size()) {
            String prevSelectedName = enumModel.getValues().get(prevSelectedRow).getName();

            for (int idx = 0; idx < newModel.getValues().size(); idx++) {
                Enum.Value value = newModel.getValues().get(idx);
                if (value.getName().equals(prevSelectedName)) {
                    return idx;
                }
            }
        }
        return newSelectedRow;
    }

    private JPanel createPlaceholderPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        JLabel label = new JLabel();
        // HTML lets the label center-align and wrap its text.
        label.setText(getPlaceholderText());
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setForeground(JBColor.gray);
        panel.add(label, BorderLayout.CENTER);
        panel.setBorder(JBUI.Borders.empty(14));

        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A single click moves focus to the (empty) table, so the add shortcut works right
                // away.
                if (e.getClickCount() == 1) {
                    valuesTable.requestFocus();
                }
            }
        });
        return panel;
    }

    @NotNull
    private String getPlaceholderText() {
        StringBuilder sb = new StringBuilder("<html><body style='text-align: center'>There are no enum values.");

        Keymap keymap = KeymapManager.getInstance().getActiveKeymap();
        if (keymap != null) {
            // Same action id that AddValueAction borrows its shortcut from; only the first
            // shortcut is shown. Without a keymap or shortcut, the hint sentence is left out.
            Shortcut[] addShortcuts = keymap.getShortcuts("Generate");
            if (addShortcuts.length > 0) {
                sb.append(" Create a new value with ").append(KeymapUtil.getShortcutText(addShortcuts[0])).append(".");
            }
        }

        sb.append("</body></html>");

        return sb.toString();
    }

    /**
     * Swaps the table and the placeholder so that exactly one of them is in the CENTER slot.
     */
    final void updateNoValuesPlaceholderVisibility() {
        boolean noValues = enumModel.getValues().isEmpty();
        // Index 1 is whichever of the two was added last. Before the first swap it is the toolbar,
        // which counts as "not placeholder" and matches the scroll pane shown at start.
        if ((tablePanel.getComponent(1) == placeholderPanel) != noValues) {
            tablePanel.remove(noValues ? scrollPane : placeholderPanel);
            tablePanel.add(noValues ? placeholderPanel : scrollPane, BorderLayout.CENTER);
            tablePanel.revalidate();
            tablePanel.repaint();
        }
    }

    private void updateTableEditors() {
        TableColumnModel columnModel = valuesTable.getColumnModel();

        columnModel.getColumn(0).setCellEditor(new NameEditor(this));

        if (enumModel.getType() == Enum.Type.String) {
            columnModel.getColumn(1).setCellEditor(new StringValueEditor(this));
        } else {
            columnModel.getColumn(1).setCellEditor(new IntegerValueEditor(this));
        }
    }

    /**
     * Exceptions from the callback are printed and do not propagate into the Swing event that
     * triggered the commit.
     */
    final void commit() {
        try {
            commitCallback.consume(enumModel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeated calls only replace the text; the panel swap happens only while contentPanel is
     * shown.
     */
    public void showError(String error) {
        if (centerPanel.getComponent(0) == contentPanel) {
            // Install error panel

            centerPanel.remove(contentPanel);
            centerPanel.add(errorPanel, BorderLayout.CENTER);
        }

        errorText.setText(error);

        centerPanel.revalidate();
        centerPanel.repaint();
    }

    /**
     * Keeps a valid edit in progress. If validation rejects it, the edit is discarded instead of
     * leaving the cell open.
     */
    final void endOrCancelTableEditing() {
        TableCellEditor editor = valuesTable.getCellEditor();
        if (editor != null) {
            if (!editor.stopCellEditing()) {
                editor.cancelCellEditing();
            }
        }
    }

    /**
     * Runs before the constructor assigns the callbacks. The lambdas read the fields only when an
     * edit fires, by which time they are set.
     */
    private void createUIComponents() {
        classNameField = new TextFieldWithInlineEdit(e -> renameCallback.run());
        packageNameField = new TextFieldWithInlineEdit(e -> moveCallback.run());
    }

    /**
     * Reuses the IDE's shortcuts for actionId, active only while focus is inside centerPanel.
     * Without an active keymap, no shortcut is bound.
     */
    final void registerShortcut(AnAction action, String actionId) {
        KeymapManager keymapManager = KeymapManager.getInstance();
        Keymap keymap = keymapManager.getActiveKeymap();

        if (keymap != null) {
            Shortcut[] shortcuts = keymap.getShortcuts(actionId);
            action.registerCustomShortcutSet(new CustomShortcutSet(shortcuts), centerPanel);
        }
    }

    private int getMaxWidth() {
        JFrame testWindow = new JFrame();
        testWindow.setLayout(new BorderLayout());
        JLabel testLabel = new JLabel(StringUtils.repeat('a', 80));
        testWindow.add(testLabel);
        testWindow.pack();
        // Width of 80 'a' characters in the default label font.
        return (int) testLabel.getSize().getWidth();
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        createUIComponents();
        centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout(0, 0));
        contentPanel = new JPanel();
        contentPanel.setLayout(new GridBagLayout());
        centerPanel.add(contentPanel, BorderLayout.CENTER);
        contentPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JLabel label1 = new JLabel();
        label1.setText("Class name:");
        GridBagConstraints gbc;
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        contentPanel.add(label1, gbc);
        final JLabel label2 = new JLabel();
        label2.setText("Package name:");
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 0, 5);
        contentPanel.add(label2, gbc);
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        contentPanel.add(classNameField, gbc);
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        contentPanel.add(packageNameField, gbc);
        final JLabel label3 = new JLabel();
        label3.setText("Id type:");
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 5, 0);
        contentPanel.add(label3, gbc);
        idStringRadio = new JRadioButton();
        idStringRadio.setSelected(true);
        idStringRadio.setText("String");
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.anchor = GridBagConstraints.WEST;
        contentPanel.add(idStringRadio, gbc);
        idIntegerRadio = new JRadioButton();
        idIntegerRadio.setText("Integer");
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.gridy = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 5, 0, 0);
        contentPanel.add(idIntegerRadio, gbc);
        tablePanel = new JPanel();
        tablePanel.setLayout(new BorderLayout(0, 0));
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.gridwidth = 3;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        contentPanel.add(tablePanel, gbc);
        scrollPane = new JScrollPane();
        tablePanel.add(scrollPane, BorderLayout.CENTER);
        valuesTable = new JTable();
        scrollPane.setViewportView(valuesTable);
        final JLabel label4 = new JLabel();
        label4.setText("Values");
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 5, 0);
        contentPanel.add(label4, gbc);
        errorPanel = new JPanel();
        errorPanel.setLayout(new BorderLayout(0, 0));
        // Removed again in init(), which leaves contentPanel as the only child.
        centerPanel.add(errorPanel, BorderLayout.SOUTH);
        errorText = new JLabel();
        // 0 is SwingConstants.CENTER.
        errorText.setHorizontalAlignment(0);
        errorText.setIcon(new ImageIcon(getClass().getResource("/general/warning.png")));
        errorText.setText("");
        errorPanel.add(errorText, BorderLayout.CENTER);
        final ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(idStringRadio);
        buttonGroup.add(idIntegerRadio);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }

}
