/*
 * Appends a new entry to the enum model being edited, with a generated name and a numeric value,
 * then brings the values table up to date. The name and value are derived from the existing
 * entries before the new one is added. After the append, the table model is notified, the new row
 * is selected and focused, the empty-list placeholder is refreshed and the panel commits the
 * change.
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
        // Both generators read the list before the add, so the new entry does not count toward its
        // own name or number.
        panel.enumModel.getValues().add(new Enum.Value(generateNewName(), generateNewValue()));

        // The appended entry is the last element, so its row index is size minus one.
        int index = panel.enumModel.getValues().size() - 1;
        panel.tableModel.fireTableRowsInserted(index, index);
        panel.valuesTable.changeSelection(index, 0, false, false);
        panel.valuesTable.requestFocus();
        panel.updateNoValuesPlaceholderVisibility();
        panel.commit();
        panel.valuesTable.revalidate();
        panel.valuesTable.repaint();
        panel.valuesTable.requestFocus();
    }

    // Next multiple of ten above the largest numeric value, or 10 when there are none
    @NotNull
    private String generateNewValue() {
        final List<Integer> values = StreamEx.of(panel.enumModel.getValues())
                .map(Enum.Value::getValue)
                .map(value -> intValueOrEmptyZero(value))
                .sorted()
                .toList();
        if (values.isEmpty()) {
            return "10";
        } else {
            // The list is sorted, so the last element is the maximum. For example, a largest value
            // of 25 gives (2+1)*10 = 30, 30 gives 40, and -5 gives 10.
            return String.valueOf((values.get(values.size() - 1) / 10 + 1) * 10);
        }
    }

    @NotNull
    private Integer intValueOrEmptyZero(String s) {
        try {
            // Null, empty or non-numeric text throws NumberFormatException and counts as 0.
            return Integer.valueOf(s);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    @NotNull
    private String generateNewName() {
        // Passes every existing name with the base "NEW_VALUE" to getOrderedName.
        return CodeGenerationUtils.getOrderedName(StreamEx.of(panel.enumModel.getValues())
                .map(Enum.Value::getName)
                .toList(), "NEW_VALUE");
    }
}
