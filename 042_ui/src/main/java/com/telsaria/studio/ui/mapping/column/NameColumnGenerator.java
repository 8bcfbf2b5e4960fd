/*
 * Builds the text of the entity name column. Ordinary rows show the entity's name. Rows marked as
 * join tables show a "Link:" label naming the two entities that their imported keys point to.
 */
package com.telsaria.studio.ui.mapping.column;

import com.telsaria.studio.backend.dbfirst.ImportedKey;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.ui.dbfirst.mapping.MappingPanel;
import com.vaadin.ui.Table;

import java.util.Iterator;

import org.apache.commons.lang.ObjectUtils;

public class NameColumnGenerator implements Table.ColumnGenerator {
    final MappingPanel panel;

    public NameColumnGenerator(MappingPanel panel) {
        this.panel = panel;
    }

    @Override
    public Object generateCell(Table source, Object itemId, Object columnId) {
        MappingEntity t = (MappingEntity) itemId;
        if (t.getStatus().contains(MappingEntity.Status.JOIN_TABLE)) {
            // A join table is expected to have exactly two imported keys, and any other count
            // shows "?".
            if (t.getImportedKeys().size() != 2) {
                return "?";
            } else {
                Iterator<ImportedKey> iter = t.getImportedKeys().iterator();
                // Each key's PKTABLE_NAME is looked up in the panel in the keys' iteration order.
                // An unknown table falls back to "?" through ObjectUtils.toString, so a missing
                // second table gives "Link: <first> - ?".
                MappingEntity t1 = panel.getEntityByTableName(iter.next().PKTABLE_NAME);
                MappingEntity t2 = panel.getEntityByTableName(iter.next().PKTABLE_NAME);
                return "Link: " + ObjectUtils.toString(t1, "?") + " - " + ObjectUtils.toString(t2, "?");
            }
        }
        return t.getName();
    }
}
