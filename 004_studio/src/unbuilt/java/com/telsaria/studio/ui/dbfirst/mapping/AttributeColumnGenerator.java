/*
 * Shows, for each attribute row of the table mapping editor, the database column that the
 * attribute maps to.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.backend.dbfirst.MappingUtils;
import com.telsaria.studio.backend.entity.EntityTypes;
import com.telsaria.studio.backend.entity.PrimaryKeyType;
import com.telsaria.studio.common.model.Attribute;
import com.vaadin.ui.Table;

class AttributeColumnGenerator extends AbstractEntityColumnGenerator {
    AttributeColumnGenerator(TableMappingEditor tableEditor) {
        super(tableEditor);
    }

    @Override
    public Object generateValue(Table source, Attribute attr) {
        // && binds tighter than ||, so this reads (id attribute with a generated primary key) or
        // composite-key type; either case gives an empty cell.
        if (attr.isId() &&
                EntityTypes.getPrimaryKeyType(tableEditor.entity) == PrimaryKeyType.GENERATED
                || attr.isCompKeyType()) {
            return "";
        }

        // A mapping stored on the working entity takes precedence; only when it returns null is
        // the column name requested from the editor's dbMetadata.
        String attrValueForColumn = MappingUtils.getMappedColumn(tableEditor.workingEntity, attr);
        if (attrValueForColumn != null) {
            return attrValueForColumn;

        } else {
            return tableEditor.dbMetadata.getColumnName(
                    tableEditor.workingEntity, attr);
        }
    }
}
