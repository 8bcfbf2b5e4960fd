/*
 * Toolbar action that appends a new enum value with a generated name and a numeric value, selects
 * it in the table and commits the model. Its constructor binds it to the active keymap's
 * "Generate" shortcuts within the panel.
 */
package com.telsaria.studio.intellij.ui.enumeration;

import com.telsaria.studio.backend.model.Enum;
import com.telsaria.studio.intellij.action.insight.CodeGenerationUtils;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

class AddValueAction extends AnAction {

    final EnumDesignerPanel panel;

    AddValueAction(EnumDesignerPanel panel) {
        super(null, "Add Value", AllIcons.General.Add);
        this.panel = panel;

        panel.registerShortcut(this, "Generate");
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // Create value
        panel.enumModel.getValues().add(
                new Enum.Value(generateNewName(), generateNewValue())
        );

        // Select it
        int row = panel.enumModel.getValues().size() - 1;
        // The table model holds no rows itself, so the insert is reported only after the list has
        // changed.
        panel.tableModel.fireTableRowsInserted(row, row);
        panel.valuesTable.changeSelection(row, 0, false, false);
        panel.valuesTable.requestFocus();

        // Swaps the scroll pane back in when this is the first value.
        panel.updateNoValuesPlaceholderVisibility();
        panel.commit();

        // Focus
        panel.valuesTable.revalidate();
        panel.valuesTable.repaint();
        panel.valuesTable.requestFocus();
    }

    @NotNull
    private String generateNewValue() {
        // Picks the next multiple of 10 above the largest numeric value, counting non-numeric
        // values as 0. Example: values 10 and 25 give 25 / 10 = 2, then (2 + 1) * 10 = 30; with no
        // values the result is "10".
        List<Integer> values = StreamEx.of(panel.enumModel.getValues())
                .map(Enum.Value::getValue)
                .map(this::intValueOrEmptyZero)
                .sorted()
                .toList();

        if (values.isEmpty()) {
            return "10";
        } else {
            Integer last = values.get(values.size() - 1);
            return String.valueOf(10 * (last / 10 + 1));
        }
    }

    @NotNull
    private Integer intValueOrEmptyZero(String value) {
        // Returns 0 for text Integer.valueOf cannot parse, including numbers outside the int
        // range.
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @NotNull
    private String generateNewName() {
        List<String> existingNames = StreamEx.of(panel.enumModel.getValues())
                .map(Enum.Value::getName).toList();

        return CodeGenerationUtils.getOrderedName(existingNames, "NewValue");
    }

    private void run() {
        panel.valuesTable.requestFocus();
    }
}
