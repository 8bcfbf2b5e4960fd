/*
 * Lays out an editor for one enumeration: class name, package name, an id type chosen by two radio
 * buttons, and a two-column table of value names and values with a toolbar above it. activate()
 * loads an EnumModel into the fields and table while suppressing type-change events, and
 * showError() swaps the editing content for a warning label until the next activate(). The table
 * model and cell editors read and change the shared enumModel in place. Each changed cell, added
 * value or removed value goes through commit(), which hands the whole model to commitCallback.
 * Type, rename and move requests go to their own callbacks and are not applied here.
 */
package com.telsaria.studio.intellij.ui.enumeration;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.model.Enum;
import com.telsaria.studio.backend.model.EnumModel;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageEditor;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.keymap.Keymap;
import com.intellij.openapi.keymap.KeymapManager;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiNameHelper;
import com.intellij.ui.JBColor;
import com.intellij.util.Consumer;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;

import one.util.streamex.StreamEx;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * UI editor of enumerations content (set of values).
 */
public class EnumDesignerPanel {

    /**
     * Receives the edited model after each change the table or toolbar makes; exceptions it throws
     * are printed by commit() and otherwise ignored.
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
     * Initial model, so the table model and the placeholder check have a model to read before the
     * first activate().
     */
    EnumModel enumModel = new EnumModel("_");
    ValuesModel tableModel;

    /**
     * True only while activate() runs; TypeChangeListener checks it so radio buttons set from the
     * model are not reported as user type changes.
     */
    boolean activating = false;
    Project project;

    public EnumDesignerPanel(Project project, Module module, Consumer<EnumModel> commitCallback, Consumer<Enum.Type> changeTypeCallback,
                             Runnable renameCallback, Runnable moveCallback) {
        // Builds the components before the fields are assigned; that is enough because
        // createUIComponents() reads renameCallback and moveCallback only inside lambdas, which
        // read them when they run. init() needs the built components.
        $$$setupUI$$$();
        this.project = project;
        this.module = module;
        this.commitCallback = commitCallback;
        this.changeTypeCallback = changeTypeCallback;
        this.renameCallback = renameCallback;
        this.moveCallback = moveCallback;
        init();
    }

    public void activate(EnumModel enumModel) {
        activating = true;
        try {
            // centerPanel holds one child at index 0, either contentPanel or errorPanel; a
            // previous showError() leaves the error panel there, so contentPanel is put back
            // before the model is shown.
            if (centerPanel.getComponent(0) == errorPanel) {
                // uninstall error panel
                centerPanel.remove(errorPanel);
                centerPanel.add(contentPanel, BorderLayout.CENTER);

                centerPanel.revalidate();
                centerPanel.repaint();
            }

            // Must run before updateModel and the enumModel assignment: it looks up the selected
            // row's name in the old model, and updateModel takes the old row count from
            // panel.enumModel.
            int newSelectedRow = findNewSelectionRow(enumModel);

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

            // Editors are rebuilt on each activation because the value column's editor depends on
            // the model's id type.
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
        // Only the String button needs a listener: the ButtonGroup makes selecting Integer
        // deselect String, which also fires an item event.
        idStringRadio.addItemListener(new TypeChangeListener(this));

        placeholderPanel = createPlaceholderPanel();

        tablePanel.setBorder(JBUI.Borders.customLine(JBColor.border(), 1, 1, 1, 1));
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        tableModel = new ValuesModel(this);
        valuesTable.setModel(tableModel);
        valuesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Scales the default height by 1.4 and truncates, e.g. 16 becomes (int) 22.4 = 22.
        valuesTable.setRowHeight((int) (valuesTable.getRowHeight() * 1.4));

        ActionGroup actionGroup = new DefaultActionGroup(
                new AddValueAction(this),
                new RemoveValueAction(this),
                new EditLocalizationMessageAction(this)
        );
        toolbar = ActionManager.getInstance().createActionToolbar("EnumDesigner", actionGroup, true);
        toolbar.setTargetComponent(tablePanel);

        tablePanel.setFocusable(true);
        tablePanel.add(toolbar.getComponent(), BorderLayout.NORTH);

        // Keep error panel correct
        centerPanel.remove(errorPanel);
        // During setup the error panel was added to the SOUTH region; removing it leaves
        // contentPanel alone at index 0, which activate() and showError() rely on. BoxLayout
        // honours the maximum width set next, which BorderLayout would ignore.
        centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.X_AXIS));

        // Caps the editing area at the measured width of 80 characters, so the fields do not
        // stretch across a wide editor.
        contentPanel.setMaximumSize(new Dimension(getMaxWidth(), Integer.MAX_VALUE));
    }

    /**
     * Keeps the same value selected across reloads by matching on name, not row index. Returns -1
     * when nothing was selected, the old row is out of range, or the name is gone. Example: "B"
     * selected at row 2, new list ["B", "A"] gives 0.
     */
    private int findNewSelectionRow(EnumModel newModel) {
        int newSelectedRow = -1;
        int prevSelectedRow = valuesTable.getSelectedRow();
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
        label.setText(getPlaceholderText());
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setForeground(JBColor.gray);
        panel.add(label, BorderLayout.CENTER);
        panel.setBorder(JBUI.Borders.empty(14));

        // A single click on the empty area moves focus to the values table.
        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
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
            // Uses the same "Generate" action id that AddValueAction binds, so the hint names the
            // key that adds a value. Only the first shortcut is shown, and the sentence is left
            // out when there is none.
            Shortcut[] addShortcuts = keymap.getShortcuts("Generate");
            if (addShortcuts.length > 0) {
                sb.append(" Create a new value with ").append(KeymapUtil.getShortcutText(addShortcuts[0])).append(".");
            }
        }

        sb.append("</body></html>");

        return sb.toString();
    }

    final void updateNoValuesPlaceholderVisibility() {
        boolean noValues = enumModel.getValues().isEmpty();
        // tablePanel holds the toolbar at NORTH and one center child. Before any swap the scroll
        // pane is at index 0 and the toolbar at index 1; after a swap the newly added center child
        // is at index 1. Either way index 1 is placeholderPanel exactly when the placeholder
        // shows, so a swap happens only when that disagrees with noValues.
        if ((tablePanel.getComponent(1) == placeholderPanel) != noValues) {
            tablePanel.remove(noValues ? scrollPane : placeholderPanel);
            tablePanel.add(noValues ? placeholderPanel : scrollPane, BorderLayout.CENTER);
            tablePanel.revalidate();
            tablePanel.repaint();
        }
    }

    private void updateTableEditors() {
        TableColumnModel columnModel = valuesTable.getColumnModel();

        // Fresh editor instances each time; each keeps this panel so it can validate against the
        // current values.
        columnModel.getColumn(0).setCellEditor(new NameEditor(this));

        if (enumModel.getType() == Enum.Type.String) {
            columnModel.getColumn(1).setCellEditor(new StringValueEditor(this));
        } else {
            columnModel.getColumn(1).setCellEditor(new IntegerValueEditor(this));
        }
    }

    /**
     * Exceptions from the callback are printed and swallowed, so a failing save does not abort the
     * table edit or action that triggered it.
     */
    final void commit() {
        try {
            commitCallback.consume(enumModel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves the fields and table untouched; they show again once the next activate() swaps
     * contentPanel back.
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
     * Tries to finish the open cell edit; if validation rejects the text, the edit is discarded
     * instead, so no editor stays open. Does nothing when no cell is being edited.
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
     * The two fields are created here because the layout code adds them; each is given a listener
     * that runs the rename or move callback.
     */
    private void createUIComponents() {
        classNameField = new TextFieldWithInlineEdit(e -> renameCallback.run());
        packageNameField = new TextFieldWithInlineEdit(e -> moveCallback.run());
    }

    /**
     * Binds the action to the shortcuts the active keymap assigns to actionId, scoped to
     * centerPanel so they act only while focus is inside this editor. With no active keymap
     * nothing is bound.
     */
    final void registerShortcut(AnAction action, String actionId) {
        KeymapManager keymapManager = KeymapManager.getInstance();
        Keymap keymap = keymapManager.getActiveKeymap();

        if (keymap != null) {
            Shortcut[] shortcuts = keymap.getShortcuts(actionId);
            action.registerCustomShortcutSet(new CustomShortcutSet(shortcuts), centerPanel);
        }
    }

    /**
     * Packs a throwaway frame around a label of 80 'a' characters in the default font and reads
     * the label's width; the frame is disposed before returning.
     */
    private int getMaxWidth() {
        JFrame testWindow = new JFrame();
        testWindow.setLayout(new BorderLayout());
        JLabel testLabel = new JLabel(StringUtils.repeat('a', 80));
        testWindow.add(testLabel);
        testWindow.pack();
        int width = (int) testLabel.getSize().getWidth();
        testWindow.dispose();
        return width;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        // Must come first: the layout below adds classNameField and packageNameField, which would
        // still be null otherwise.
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
        // Added here, then removed by init(), so only contentPanel is shown at first.
        centerPanel.add(errorPanel, BorderLayout.SOUTH);
        errorText = new JLabel();
        errorText.setHorizontalAlignment(SwingConstants.CENTER);
        errorText.setIcon(new ImageIcon(getClass().getResource("/general/warning.png")));
        errorText.setText("");
        errorPanel.add(errorText, BorderLayout.CENTER);
        // The group makes the two id-type buttons mutually exclusive.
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

    /**
     * Adapts panel.enumModel to a two-column table. It stores no rows of its own, so callers that
     * change the value list must fire the matching row events themselves.
     */
    static class ValuesModel extends DefaultTableModel {

        final EnumDesignerPanel panel;

        ValuesModel(EnumDesignerPanel panel) {
            this.panel = panel;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            Enum.Value value = panel.enumModel.getValues().get(rowIndex);
            // Column 0 is the name; any other column is the value.
            return columnIndex == 0 ? value.getName() : value.getValue();
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            Enum.Value value = panel.enumModel.getValues().get(rowIndex);

            if (columnIndex == 1) {
                if (!aValue.equals(value.getValue())) {
                    value.setValue((String) aValue);

                    panel.commit();
                }
            } else if (columnIndex == 0) {
                if (!aValue.equals(value.getName())) {
                    value.setName((String) aValue);

                    panel.commit();
                }
            }

        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "Name" : "Value";
        }

        @Override
        public int getRowCount() {
            // The DefaultTableModel constructor calls this before the panel is assigned
            if (panel == null) {
                return 0;
            }
            return panel.enumModel.getValues().size();
        }

        /**
         * Turns the size difference between the current panel.enumModel and newModel into insert
         * or delete events for the trailing rows, then marks every new row updated. It must run
         * before the panel switches models. Example: 5 to 2 rows reports rows 2..4 deleted, then
         * 0..1 updated.
         */
        void updateModel(EnumModel newModel) {
            int newValuesSize = newModel.getValues().size();
            int oldValuesSize = panel.enumModel.getValues().size();

            if (newValuesSize > oldValuesSize) {
                fireTableRowsInserted(oldValuesSize, newValuesSize - 1);
            } else if (newValuesSize < oldValuesSize) {
                fireTableRowsDeleted(newValuesSize, oldValuesSize - 1);
            }
            if (newValuesSize > 0) {
                fireTableRowsUpdated(0, newValuesSize - 1);
            }
        }
    }

    /**
     * Base for the table's text editors. It remembers the edited row so uniqueness checks can skip
     * it, trims input, ends the edit on focus loss, and keeps editing open while validate()
     * rejects the text.
     */
    static abstract class ValueEditor extends DefaultCellEditor {

        final EnumDesignerPanel panel;
        private int row;
        FocusListener focusListener;

        ValueEditor(EnumDesignerPanel panel) {
            super(new JTextField());
            this.panel = panel;
        }

        abstract boolean validate(String value);

        @Override
        public Component getTableCellEditorComponent(
                JTable table, Object value, boolean isSelected, int row, int column
        ) {
            this.row = row;

            // A new listener for each editing session; it removes itself after ending the edit, so
            // listeners do not pile up on the shared text field.
            focusListener = new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    stopCellEditing();
                    editorComponent.removeFocusListener(focusListener);
                }
            };
            editorComponent.addFocusListener(focusListener);

            // Selection has no effect without invokeLater()
            SwingUtilities.invokeLater(() -> {
                editorComponent.grabFocus();
                ((JTextField) editorComponent).selectAll();
            });

            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }

        /**
         * Compares against the value column of every other row and shows an error dialog on a
         * duplicate. Example: values "10" and "20", with row 0 edited to "20", gives count 1 and a
         * rejection.
         */
        boolean isUnique(String value) {
            long count = StreamEx.of(getRestValues())
                    .map(Enum.Value::getValue)
                    .filter(val -> val.equals(value))
                    .count();

            if (count > 0) {
                Messages.showErrorDialog("Value is already used", "Invalid Value");
                return false;
            }

            return true;
        }

        @NotNull
        List<Enum.Value> getRestValues() {
            List<Enum.Value> values = new ArrayList<>(panel.enumModel.getValues());

            // All but edited
            if (row < values.size()) {
                values.remove(row);
            }

            return values;
        }

        @Override
        public boolean stopCellEditing() {
            // Writes the trimmed text back, so DefaultCellEditor hands the trimmed value to
            // setValueAt, e.g. " RED " becomes "RED".
            String value = ((JTextField) editorComponent).getText().trim();
            ((JTextField) editorComponent).setText(value);

            // Detached before validation so the focus loss from a modal error dialog does not
            // re-enter stopCellEditing; it is re-attached below if the edit stays open.
            editorComponent.removeFocusListener(focusListener);

            boolean validateSuccess = validate(value);
            // The editing session ends only if validation passes.
            boolean res = validateSuccess &&
                    super.stopCellEditing();

            if (!res) {
                // Restore when editing was not stopped
                editorComponent.addFocusListener(focusListener);
            }

            return res;
        }

        @Override
        public void cancelCellEditing() {
            // Detached so a later focus change does not try to stop an edit that has already been
            // cancelled.
            editorComponent.removeFocusListener(focusListener);

            super.cancelCellEditing();
        }
    }

    static class NameEditor extends ValueEditor {

        NameEditor(EnumDesignerPanel panel) {
            super(panel);
        }

        @Override
        boolean validate(String value) {
            // A name must pass the project's qualified-name check and must not equal another row's
            // name.
            if (!PsiNameHelper.getInstance(panel.project).isQualifiedName(value)) {
                Messages.showErrorDialog("Is not a qualified name", "Invalid Value");
                return false;
            }

            long count = StreamEx.of(getRestValues())
                    .map(Enum.Value::getName)
                    .filter(val -> val.equals(value))
                    .count();

            if (count > 0) {
                Messages.showErrorDialog("Name is already used", "Invalid Value");
                return false;
            }

            return true;
        }

    }

    /**
     * Opens the localization message of the selected value, keyed as class name, a dot and the
     * value name in the enum's package message pack. Example: class Color, value RED gives key
     * "Color.RED".
     */
    static class EditLocalizationMessageAction extends AnAction {

        final EnumDesignerPanel panel;

        EditLocalizationMessageAction(EnumDesignerPanel panel) {
            super(null, "Edit Localization Message", CubaIcons.Acitons.EditLocMessage);
            this.panel = panel;
        }

        @Override
        public void update(@NotNull AnActionEvent e) {
            // Enabled only while a row is selected, since actionPerformed uses the selected row as
            // a list index.
            e.getPresentation().setEnabled(panel.valuesTable.getSelectedRow() != -1);
        }


        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            int selectedRow = panel.valuesTable.getSelectedRow();
            Enum.Value value = panel.enumModel.getValues().get(selectedRow);
            LocMessage locMessage = LocMessageLoader.getInstance(panel.project)
                    .loadMessage(panel.module, panel.enumModel.getPackageName(), panel.enumModel.getClassName() + "." + value.getName());
            LocMessageEditor.editMessage(panel.module, locMessage)
                    .inMessagePack(panel.enumModel.getPackageName())
                    .build()
                    .show();
        }
    }

    /**
     * Editor of a String enum's values: a value must not be empty and must not repeat another row's.
     */
    static class StringValueEditor extends ValueEditor {

        StringValueEditor(EnumDesignerPanel panel) {
            super(panel);
        }

        @Override
        boolean validate(String value) {
            // The text is already trimmed by stopCellEditing, so input of only spaces counts as
            // empty.
            if (value.isEmpty()) {
                Messages.showErrorDialog("Value is empty", "Invalid Value");
                return false;
            }

            return isUnique(value);
        }
    }

    /**
     * Editor of an Integer enum's values: a value must be an integer and must not repeat another row's.
     */
    static class IntegerValueEditor extends ValueEditor {

        IntegerValueEditor(EnumDesignerPanel panel) {
            super(panel);
        }

        @Override
        boolean validate(String value) {
            try {
                // parseInt also rejects numbers outside the int range, e.g. "3000000000" reports
                // "Is not an integer".
                Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Messages.showErrorDialog("Is not an integer", "Invalid Value");
                return false;
            }

            return isUnique(value);
        }
    }

    /**
     * Tells changeTypeCallback the type the radio buttons now select; the changes activate() makes
     * itself are not reported.
     */
    static class TypeChangeListener implements ItemListener {

        final EnumDesignerPanel panel;

        TypeChangeListener(EnumDesignerPanel panel) {
            this.panel = panel;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            if (panel.activating) {
                return;
            }

            // A selected String button means String; otherwise Integer.
            panel.changeTypeCallback.consume(panel.idStringRadio.isSelected() ? Enum.Type.String : Enum.Type.Integer);
        }
    }
}
