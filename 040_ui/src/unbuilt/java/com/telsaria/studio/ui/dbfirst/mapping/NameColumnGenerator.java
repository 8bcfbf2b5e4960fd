/*
 * Fills the table's generated name column: ordinary mappings show their own name, and link
 * mappings show the two mappings they connect.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.backend.schema.ImportedKey;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.MappingStatus;
import com.vaadin.ui.Table;

import java.util.Iterator;

import org.apache.commons.lang.ObjectUtils;

class NameColumnGenerator implements Table.ColumnGenerator {
    final MappingPanel owner;

    NameColumnGenerator(MappingPanel owner) {
        this.owner = owner;
    }

    @Override
    public Object generateCell(Table source, Object itemId, Object columnId) {
        MappingEntity mapping = (MappingEntity) itemId;
        if (mapping.getStatus().contains(MappingStatus.LINK)) {
            // A link is described by exactly two imported keys; any other count shows '?'.
            if (mapping.getImportedKeys().size() != 2)
                return "?";
            Iterator<ImportedKey> it = mapping.getImportedKeys().iterator();
            // Each key's primary-key table is looked up among the panel's mappings. A table with
            // no mapping prints as '?' in place of that mapping's text.
            MappingEntity mapping1 = owner.findByTable(it.next().pkTable);
            MappingEntity mapping2 = owner.findByTable(it.next().pkTable);
            return "Link: " + ObjectUtils.toString(mapping1, "?") + " - " + ObjectUtils.toString(mapping2, "?");
        }
        return mapping.getName();
    }
}
