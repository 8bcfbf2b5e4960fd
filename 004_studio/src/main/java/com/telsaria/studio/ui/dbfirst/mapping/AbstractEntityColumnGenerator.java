/*
 * Adapts Vaadin's table column generator to rows keyed by Attribute objects: generateCell filters
 * the item id and hands a typed attribute to the subclass's generateValue, while the owning
 * mapping editor stays available for lookups.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.model.Attribute;
import com.vaadin.ui.Table;

abstract class AbstractEntityColumnGenerator implements Table.ColumnGenerator {
        protected final TableMappingEditor tableEditor;

        AbstractEntityColumnGenerator(TableMappingEditor tableEditor) {
            this.tableEditor = tableEditor;
        }

        @Override
        public Object generateCell(Table source, Object itemId, Object columnId) {
            // Rows whose id is not an Attribute get a null cell, and generateValue is never called
            // for them.
            if (!(itemId instanceof Attribute)) {
                return null;
            }

            Attribute attribute = (Attribute) itemId;
            return generateValue(source, attribute);
        }

        public abstract Object generateValue(Table source, Attribute attribute);
    }
