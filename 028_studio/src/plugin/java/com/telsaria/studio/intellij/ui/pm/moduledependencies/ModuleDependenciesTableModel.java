/*
 * Table model over dependency models with two columns. The first is an editable type column read
 * and written through the getter and setter. The second is a read-only short-text column with no
 * setter.
 */
package com.telsaria.studio.intellij.ui.pm.moduledependencies;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.model.ModuleDependencyModel;
import com.telsaria.studio.backend.model.ModuleDependencyType;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.ColumnMetaInfo;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.EditableColumnMetaInfo;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.msg.PmResourceBundle.message;

public class ModuleDependenciesTableModel extends CubaAbstractTableModel<ModuleDependencyModel> {

    public ModuleDependenciesTableModel(@NotNull Collection<ModuleDependencyModel> data) {
        super(data);
        init();
    }

    @Override
    protected List<ColumnMetaInfo<ModuleDependencyModel, ?>> createColumnMetaInfo() {
        // The type column's class, `ModuleDependencyType`, is what makes the table use the combo
        // box renderer and editor for it. The text column can change only when the edit dialog
        // replaces the row's contents.
        return ImmutableList.of(
                new EditableColumnMetaInfo<ModuleDependencyModel, ModuleDependencyType>(message("3rdPartyDependencies.table.columns.type"), ModuleDependencyModel::getType, ModuleDependencyModel::setType, ModuleDependencyType.class),
                new ColumnMetaInfo<>(message("3rdPartyDependencies.table.columns.text"), ModuleDependencyModel::getShortText, String.class));
    }
}
