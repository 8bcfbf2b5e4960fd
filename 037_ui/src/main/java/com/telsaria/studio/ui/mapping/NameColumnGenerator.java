/*
 * Produces the text of the table's name column from each row's MappingEntity. Ordinary entities
 * show their name, while a join table is shown as a link between the two entities its imported
 * keys reference, each looked up through the panel by table name.
 */
package com.telsaria.studio.ui.mapping;

import com.telsaria.studio.backend.dbfirst.ImportedKey;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.ui.dbfirst.mapping.MappingPanel;
import com.vaadin.ui.Table;

import java.util.Iterator;

import org.apache.commons.lang.ObjectUtils;

class NameColumnGenerator implements Table.ColumnGenerator {
    final MappingPanel panel;

    NameColumnGenerator(MappingPanel panel) {
        this.panel = panel;
    }

    @Override
    public Object generateCell(Table source, Object itemId, Object columnId) {
        MappingEntity entity = (MappingEntity) itemId;
        if (entity.getStatus().contains(MappingEntity.Status.JOIN_TABLE)) {
            // A join table is only described when it has exactly two imported keys; any other
            // count yields "?".
            if (entity.getImportedKeys().size() != 2)
                return "?";
            Iterator<ImportedKey> iterator = entity.getImportedKeys().iterator();
            MappingEntity e1 = panel.getEntityByTableName(iterator.next().PKTABLE_NAME);
            MappingEntity e2 = panel.getEntityByTableName(iterator.next().PKTABLE_NAME);
            // ObjectUtils.toString substitutes "?" for an entity the panel did not find, e.g.
            // "Link: <first entity> - ?" when only the second lookup fails.
            return "Link: " + ObjectUtils.toString(e1, "?") + " - " + ObjectUtils.toString(e2, "?");
        }
        return entity.getName();
    }
}
