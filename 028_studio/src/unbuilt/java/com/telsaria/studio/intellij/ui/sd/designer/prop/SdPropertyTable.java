/*
 * Property table that shows a message from the resource bundle when there are no properties and
 * turns off clipboard and delete actions on its rows.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableModel;
import com.intellij.openapi.actionSystem.DataContext;

import org.jetbrains.annotations.NotNull;

public class SdPropertyTable extends PTable {
    public SdPropertyTable(@NotNull PTableModel model) {
        super(model);
        // The text is added to the table's empty-state text, which is shown when the table has no
        // rows.
        getEmptyText().appendText(SdResourceBundle.message("TabularPropertiesEditor.propertiesNotFound"));
    }

    /**
     * Every copy, cut, paste and delete query below returns false, so those actions are neither
     * shown nor enabled for this table.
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
}
