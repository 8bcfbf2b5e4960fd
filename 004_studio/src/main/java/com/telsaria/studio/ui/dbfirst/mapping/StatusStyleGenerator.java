/*
 * Chooses one CSS style per row from the entity's status severity; the property id is ignored, so
 * every cell in a row gets the same style.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.model.MappingEntity;
import com.vaadin.ui.Table;

class StatusStyleGenerator implements Table.CellStyleGenerator {
        final MappingPanel mappingPanel;

        StatusStyleGenerator(MappingPanel mappingPanel) {
            this.mappingPanel = mappingPanel;
        }

        @Override
        public String getStyle(Table source, Object itemId, Object propertyId) {
            MappingEntity table = (MappingEntity) itemId;

            // Errors win over warnings: an entity with both gets status-ERROR, and one with
            // neither gets status-DEBUG.
            if (table.hasStatusError()) {
                return "status-ERROR";
            } else if (table.hasStatusWarn()) {
                return "status-WARN";
            } else {
                return "status-DEBUG";
            }
        }
    }
