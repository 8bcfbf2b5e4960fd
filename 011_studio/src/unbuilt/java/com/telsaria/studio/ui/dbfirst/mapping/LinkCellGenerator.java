/*
 * Fills a generated table column with the entity name, or, for entities flagged as links, with a
 * "Link: A - B" caption naming the entities its imported keys point to.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.backend.db.ForeignKey;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityStatus;
import com.vaadin.ui.Table;

import java.util.Iterator;

import org.apache.commons.lang.ObjectUtils;

class LinkCellGenerator implements Table.ColumnGenerator {
    final MappingPanel panel;

    LinkCellGenerator(MappingPanel panel) {
        this.panel = panel;
    }


    @Override
    public Object generateCell(Table table, Object itemId, Object columnId) {
        final Entity entity = (Entity) itemId;
        if (entity.getStatus().contains(EntityStatus.LINK)) {
            // Only exactly two imported keys produce a link caption; any other count shows "?".
            if (entity.getImportedKeys().size() != 2) {
                return "?";
            } else {
                Iterator<ForeignKey> keys = entity.getImportedKeys().iterator();
                Entity e1 = panel.findByTable(keys.next().tableName);
                // An entity the panel cannot find for a key's table is shown as "?".
                Entity e2 = panel.findByTable(keys.next().tableName);
                return "Link: " + ObjectUtils.toString(e1, "?") + " - " + ObjectUtils.toString(e2, "?");
            }
        }
        return entity.getName();
    }
}
