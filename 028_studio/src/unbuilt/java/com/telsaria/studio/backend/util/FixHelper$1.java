/*
 * A callback that, once a data context arrives, takes the IDE view from it and selects the given
 * file there; without a view it does nothing.
 */
package com.telsaria.studio.backend.util;

import com.intellij.ide.IdeView;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.psi.PsiFile;
import com.intellij.util.Consumer;

final class FixHelper$1 implements Consumer<DataContext> {
    /**
     * The file to select, fixed at construction.
     */
    final PsiFile file;

    FixHelper$1(PsiFile file) {
        this.file = file;
    }

    @Override
    public void consume(DataContext dataContext) {
        IdeView view = DataKeys.IDE_VIEW.getData(dataContext);
        if (view == null) return;

        view.selectElement(this.file);
    }
}
