/*
 * Table model for choosing which standard screens to create for each mapping entity: table name,
 * entity name and an editable screens-type column. Reading the screens type treats null as
 * BROWSER_AND_EDITOR, and writing sets it on the entity. Whether the screens column can be edited
 * is controlled by a flag that callers can switch, while every other column follows the inherited
 * rule.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.screens;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.MappingEntity;
import com.telsaria.studio.backend.msg.DbFirstResourceBundle;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel;

import java.util.List;

public class EntityScreensTableModel extends CubaAbstractTableModel<MappingEntity> {

    /**
     * Starts as true, so the screens column can be edited until a caller turns it off.
     */
    private boolean screensColumnEditable = true;

    public EntityScreensTableModel() {
        super();
        init();
    }

    @Override
    protected List<ColumnMetaInfo<MappingEntity, ?>> createColumnMetaInfo() {
        return ImmutableList.of(
                new ColumnMetaInfo<>(DbFirstResourceBundle.message("SelectTablesForMappingPanel.table"), Entity::getClearTable, String.class),
                new ColumnMetaInfo<>(DbFirstResourceBundle.message("MappingPanel.entity"), EntityModel::getName, String.class),
                new EditableColumnMetaInfo<>(DbFirstResourceBundle.message("StandardScreensPanel.standardScreens"),
                        t -> t.getStandardScreensType() == null ? MappingEntity.StandardScreensType.BROWSER_AND_EDITOR : t.getStandardScreensType(),
                        MappingEntity::setStandardScreensType,
                        MappingEntity.StandardScreensType.class)
        );
    }

    @Override
    public boolean isCellEditable(int rowIndex, int colIndex) {
        // Index 2 is the third entry in the column list above, the screens column; reordering
        // those columns means changing this index too.
        if (colIndex == 2) {
            return screensColumnEditable;
        }
        return super.isCellEditable(rowIndex, colIndex);
    }

    /**
     * Only changes the flag that is read on later editability checks; no table events are fired
     * here.
     */
    public void setScreensColumnEditable(boolean screensColumnEditable) {
        this.screensColumnEditable = screensColumnEditable;
    }
}
