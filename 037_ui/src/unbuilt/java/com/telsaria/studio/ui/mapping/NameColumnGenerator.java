package com.telsaria.studio.ui.mapping;

import com.telsaria.studio.backend.mapping.ForeignKey;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.MappingStatus;
import com.vaadin.ui.Table;

import java.util.Iterator;

import org.apache.commons.lang.ObjectUtils;

/**
 * LINK rows show "Link: X - Y" from their two imported keys. Other rows show the entity name.
 */
class NameColumnGenerator implements Table.ColumnGenerator {
    final MappingPanel panel;

    NameColumnGenerator(MappingPanel panel) {
        this.panel = panel;
    }

    @Override
    public Object generateCell(Table source, Object itemId, Object columnId) {
        Entity entity = (Entity) itemId;
        if (entity.getStatus().contains(MappingStatus.LINK)) {
            // A link must have exactly two imported keys; any other count shows "?".
            if (entity.getImportedKeys().size() != 2)
                return "?";
            Iterator<ForeignKey> iterator = entity.getImportedKeys().iterator();
            Entity e1 = panel.findByTable(iterator.next().referencedTable);
            Entity e2 = panel.findByTable(iterator.next().referencedTable);
            // A referenced table not found in the panel shows "?". Otherwise the entity's toString
            // is used.
            return "Link: " + ObjectUtils.toString(e1, "?") + " - " + ObjectUtils.toString(e2, "?");
        }
        return entity.getName();
    }
}
