package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.backend.dbfirst.ImportedKey;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.MappingStatus;
import com.vaadin.ui.Table;

import java.util.Iterator;

import org.apache.commons.lang.ObjectUtils;

class NameColumnGenerator implements Table.ColumnGenerator {
    final MappingPanel panel;

    NameColumnGenerator(MappingPanel mappingPanel) {
        this.panel = mappingPanel;
    }

    @Override
    public Object generateCell(Table source, Object itemId, Object columnId) {
        // A row with status b is named "Link: X - Y" after the first two imported keys' tables.
        // Each side is that table's mapping text, or "?" when no mapping has the table. Any key
        // count other than two gives "?".
        MappingEntity mapping = (MappingEntity) itemId;
        if (mapping.getStatus().contains(MappingStatus.b)) {
            if (mapping.getImportedKeys().size() != 2) {
                //this should not happen
                return "?";
            }
            Iterator<ImportedKey> iterator = mapping.getImportedKeys().iterator();
            String table1 = iterator.next().pkTable;
            MappingEntity mapping1 = panel.findByTable(table1);
            String table2 = iterator.next().pkTable;
            MappingEntity mapping2 = panel.findByTable(table2);
            return "Link: " + ObjectUtils.toString(mapping1, "?") + " - " + ObjectUtils.toString(mapping2, "?");
        } else {
            return mapping.getName();
        }
    }
}
