/*
 * Property table for the screen designer that shows a bundle message when it has no rows and
 * reports copy, cut, delete and paste as unavailable; the action framework is asked to run its
 * update checks on the event dispatch thread.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableModel;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.DataContext;

import org.jetbrains.annotations.NotNull;

public class SdPropertyTable extends PTable {

    public SdPropertyTable(@NotNull PTableModel model) {
        super(model);
        // Text shown in place of rows when the model holds no items.
        getEmptyText().appendText(
                SdResourceBundle.message("TabularPropertiesEditor.propertiesNotFound"));
    }

    /**
     * Copy and cut are both disabled and hidden here.
     */
    @Override
    public boolean isCopyEnabled(@NotNull DataContext dataContext) {
        return false;
    }

    @Override
    public boolean isCopyVisible(@NotNull DataContext dataContext) {
        return false;
    }

    @Override
    public boolean isCutEnabled(@NotNull DataContext dataContext) {
        return false;
    }

    @Override
    public boolean isCutVisible(@NotNull DataContext dataContext) {
        return false;
    }

    /**
     * Deletion and both paste checks answer false as well.
     */
    @Override
    public boolean canDeleteElement(@NotNull DataContext dataContext) {
        return false;
    }

    @Override
    public boolean isPastePossible(@NotNull DataContext dataContext) {
        return false;
    }

    @Override
    public boolean isPasteEnabled(@NotNull DataContext dataContext) {
        return false;
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }
}
