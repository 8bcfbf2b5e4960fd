/*
 * A callback that takes the IDE view from a data context, selects the given file in it, and then
 * navigates to a target element.
 */
package com.telsaria.studio.backend.util;

import com.intellij.ide.IdeView;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Consumer;
import com.intellij.util.PsiNavigateUtil;

final class FixHelper$2 implements Consumer<DataContext> {
    final PsiFile file;
    final PsiElement elementNavigateTo;

    FixHelper$2(PsiFile file, PsiElement elementNavigateTo) {
        this.file = file;
        this.elementNavigateTo = elementNavigateTo;
    }

    @Override
    public void consume(DataContext dataContext) {
        IdeView view = DataKeys.IDE_VIEW.getData(dataContext);
        // Without a view, neither the selection nor the navigation happens.
        if (view == null) return;

        view.selectElement(this.file);
        PsiNavigateUtil.navigate(this.elementNavigateTo);
    }
}
