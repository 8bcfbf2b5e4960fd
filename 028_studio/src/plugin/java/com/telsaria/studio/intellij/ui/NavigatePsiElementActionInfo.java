/*
 * Notification-panel action that shows a fixed icon and caption and, on click, navigates to a PSI
 * element. The element is held through a smart pointer created in the constructor, so it is
 * resolved only when the button is clicked and follows the element across edits of its file.
 */
package com.telsaria.studio.intellij.ui;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.util.PsiNavigateUtil;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class NavigatePsiElementActionInfo extends CubaEditorNotificationPanel.ActionInfo {

    private SmartPsiElementPointer<PsiElement> pointer;
    private Icon icon;
    private String caption;

    public NavigatePsiElementActionInfo(@NotNull PsiElement psiElement, @NotNull Icon icon, String caption) {
        pointer = SmartPointerManager.getInstance(psiElement.getProject()).createSmartPsiElementPointer(psiElement);
        this.icon = icon;
        this.caption = caption;
    }

    @NotNull
    @Override
    public Icon getIcon() {
        return icon;
    }

    @NotNull
    @Override
    public String getCaption() {
        return caption;
    }

    @Override
    public void onClickNotificationBtn(AnActionEvent event) {
        PsiNavigateUtil.navigate(pointer.getElement());
    }
}
