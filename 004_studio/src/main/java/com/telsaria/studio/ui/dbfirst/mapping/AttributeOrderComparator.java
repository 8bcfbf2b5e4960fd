/*
 * Orders attributes for the mapping table. Identifier attributes come first, then attributes whose
 * column is exactly "UUID", then system attributes, then all others, with each group sorted by
 * name.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import java.util.Comparator;

import com.telsaria.studio.common.model.EntityAttribute;
import org.apache.commons.lang.ObjectUtils;

class AttributeOrderComparator implements Comparator {
    final TableMappingEditor editor;

    AttributeOrderComparator(TableMappingEditor editor) {
        this.editor = editor;
    }

    public int compareAttributes(EntityAttribute attr1, EntityAttribute attr2) {
        // && binds tighter than ||. This reads: attr1 is an id and attr2 is not, or neither is an
        // id and only attr1's column is "UUID". Two ids fall through to the system and name
        // checks.
        if (attr1.isId() && !attr2.isId() || !attr1.isId() && !attr2.isId()
                && "UUID".equals(attr1.getColumn()) && !"UUID".equals(attr2.getColumn())) {
            return -2;
        }
        if (attr2.isId() && !attr1.isId() || !attr1.isId() && !attr2.isId()
                && "UUID".equals(attr2.getColumn()) && !"UUID".equals(attr1.getColumn())) {
            return 2;
        }
        if (attr1.isSystem() && !attr2.isSystem()) {
            return -1;
        }
        if (!attr1.isSystem() && attr2.isSystem()) {
            return 1;
        }
        return ObjectUtils.compare(attr1.getName(), attr2.getName());
    }

    @Override
    public int compare(Object attr1, Object attr2) {
        return compareAttributes((EntityAttribute) attr1, (EntityAttribute) attr2);
    }
}
