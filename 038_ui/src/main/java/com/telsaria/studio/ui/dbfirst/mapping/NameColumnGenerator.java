package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.backend.dbfirst.ImportedKey;
import com.telsaria.studio.common.model.MappingEntity;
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
        // A row with status JOIN_TABLE is named "Link: X - Y" after the first two imported keys' tables.
        // Each side is that table's mapping text, or "?" when no mapping has the table. Any key
        // count other than two gives "?".
        MappingEntity mapping = (MappingEntity) itemId;
        if (mapping.getStatus().contains(MappingEntity.Status.JOIN_TABLE)) {
            if (mapping.getImportedKeys().size() != 2) {
                //this should not happen
                return "?";
            }
            Iterator<ImportedKey> iterator = mapping.getImportedKeys().iterator();
            String table1 = iterator.next().PKTABLE_NAME;
            MappingEntity mapping1 = panel.getEntityByTableName(table1);
            String table2 = iterator.next().PKTABLE_NAME;
            MappingEntity mapping2 = panel.getEntityByTableName(table2);
            return "Link: " + ObjectUtils.toString(mapping1, "?") + " - " + ObjectUtils.toString(mapping2, "?");
        } else {
            return mapping.getName();
        }
    }
}
