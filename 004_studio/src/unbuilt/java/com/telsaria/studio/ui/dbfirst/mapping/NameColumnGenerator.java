/*
 * Fills the entity name column of the mapping table: ordinary tables show their name, and tables
 * whose status contains TableStatus.b show the two tables referenced by their imported keys.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.backend.dbfirst.ImportedKey;
import com.telsaria.studio.common.model.TableInfo;
import com.telsaria.studio.common.model.TableStatus;
import com.vaadin.ui.Table;

import java.util.Iterator;

import org.apache.commons.lang.ObjectUtils;

class NameColumnGenerator implements Table.ColumnGenerator {
        final MappingPanel mappingPanel;

        NameColumnGenerator(MappingPanel mappingPanel) {
            this.mappingPanel = mappingPanel;
        }

        @Override
        public Object generateCell(Table source, Object itemId, Object columnId) {
            TableInfo table = (TableInfo) itemId;
            if (table.getStatus().contains(TableStatus.b)) {
                // link table: show the two tables it joins
                if (table.getImportedKeys().size() != 2) {
                    return "?";
                }

                Iterator<ImportedKey> iterator = table.getImportedKeys().iterator();

                TableInfo table1 = mappingPanel.findByTable(iterator.next().referencedTable);
                TableInfo table2 = mappingPanel.findByTable(iterator.next().referencedTable);
                // A referenced table missing from the panel's list prints as ?, giving for example
                // Link: <first table> - ? when only the first is found.
                return "Link: " + ObjectUtils.toString(table1, "?") + " - " + ObjectUtils.toString(table2, "?");
            } else {
                return table.getName();
            }
        }
    }
