/*
 * A toolbar action that jumps to an optional entity class. When the class is null the action is
 * hidden and a click does nothing. Otherwise its caption is the class's simple name and its icon
 * is the data-model icon.
 */
package com.telsaria.studio.intellij.ui.sd;

import com.telsaria.studio.intellij.CubaIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.psi.PsiClass;
import com.intellij.util.PsiNavigateUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NavigateToEntityAction extends AnAction {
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
        // Visibility follows the null check on every update, so a null class hides the button
        // instead of leaving it disabled.
        e.getPresentation().setVisible(genericEntityClass != null);

        if (genericEntityClass != null) {
            e.getPresentation().setText(genericEntityClass.getName());
            e.getPresentation().setIcon(CubaIcons.Tree.DataModel);
            // The name is also copied to the template presentation, so presentations created later
            // start with the class name.
            getTemplatePresentation().setText(genericEntityClass.getName());
        }
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // This repeats the visibility check, so invoking the action while it is hidden does
        // nothing.
        if (genericEntityClass != null) {
            PsiNavigateUtil.navigate(genericEntityClass);
        }
    }
}
