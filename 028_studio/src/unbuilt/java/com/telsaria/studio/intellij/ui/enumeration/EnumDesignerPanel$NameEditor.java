package com.telsaria.studio.intellij.ui.enumeration;

import com.telsaria.studio.backend.model.Enum;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiNameHelper;

import one.util.streamex.StreamEx;

class NameEditor extends ValueEditor {

    NameEditor(EnumDesignerPanel panel) {
        super(panel);
    }

    /**
     * The value arrives already trimmed by ValueEditor.stopCellEditing().
     */
    @Override
    boolean validate(String value) {
        if (!PsiNameHelper.getInstance(panel.project).isQualifiedName(value)) {
            Messages.showErrorDialog("Is not a qualified name", "Invalid Value");
            return false;
        }

        // Compares only against the other rows, so keeping a row's current name is accepted.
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
