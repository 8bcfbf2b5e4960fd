/*
 * Orders entity attributes for DDL output: id attributes come first, then attributes whose column
 * is named UUID, then all others, which compare as equal to each other.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.common.model.EntityAttribute;

import java.util.Comparator;

class ColumnOrderComparator implements Comparator {

    final TableGenerator owner;

    ColumnOrderComparator(TableGenerator owner) {
        this.owner = owner;
    }

    /**
     * Traced: (plain, id) gives 1, (id, UUID) gives -1, (UUID, id) gives 1, and same-group pairs
     * give 0, so a stable sort keeps declared order within each group.
     */
    public int compareColumns(EntityAttribute attr1, EntityAttribute attr2) {
        if (!attr1.isId() && (!"UUID".equals(attr1.getColumn()) || attr2.isId())) {
            if (!attr2.isId() && (attr1.isId() || !"UUID".equals(attr2.getColumn())))
                return 0;
            else return 1;
        } else if (attr1.isId() ? attr2.isId() : "UUID".equals(attr2.getColumn())) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        return this.compareColumns((EntityAttribute) o1, (EntityAttribute) o2);
    }
}
