/*
 * Modal dialog titled "@" plus the constraint name, with a ConstraintForm as its whole content and
 * validation handed to that form.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;

import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ConstraintParamsWindow extends CubaDialogWrapper {
    private ConstraintForm constraintLayout;

    ConstraintParamsWindow(Project project,
                           ConstraintForm constraintLayout,
                           String constraintName) {
        super(project);
        this.constraintLayout = constraintLayout;
        this.setTitle("@" + constraintName);
        // init is called after the form is stored because it calls createCenterPanel, which
        // returns the form.
        init();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return constraintLayout;
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        // A non-empty list makes the dialog show the errors instead of accepting OK.
        return constraintLayout.validateForm();
    }
}
