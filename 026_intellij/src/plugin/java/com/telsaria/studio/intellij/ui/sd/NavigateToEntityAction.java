/*
 * Toolbar action that is labelled with an optional entity class's name and opens that class in the
 * editor when clicked. When the class is null, the action is hidden and clicking it does nothing.
 */
package com.telsaria.studio.intellij.ui.sd;

import com.telsaria.studio.intellij.CubaIcons;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.psi.PsiClass;
import com.intellij.util.PsiNavigateUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NavigateToEntityAction extends AnAction {

    /**
     * May be null. Every method that uses it checks for null first, so a null value gives an
     * invisible action that does nothing.
     */
    @Nullable
    private PsiClass genericEntityClass;

    public NavigateToEntityAction(@Nullable PsiClass genericEntityClass) {
        this.genericEntityClass = genericEntityClass;
    }

    @Override
    public boolean displayTextInToolbar() {
        return true;
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        super.update(e);
        // Visibility is set on every update, so a null class hides the button instead of showing
        // it without text.
        e.getPresentation().setVisible(genericEntityClass != null);
        if (genericEntityClass != null) {
            e.getPresentation().setText(genericEntityClass.getName());
            e.getPresentation().setIcon(CubaIcons.Tree.DataModel);
            // The name is also copied into the template presentation, so presentations created
            // from the template get the same label.
            getTemplatePresentation().setText(genericEntityClass.getName());
        }
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        if (genericEntityClass != null) {
            PsiNavigateUtil.navigate(genericEntityClass);
        }
    }
}
