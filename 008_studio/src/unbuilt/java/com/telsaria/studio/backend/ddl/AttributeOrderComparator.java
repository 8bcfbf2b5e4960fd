package com.telsaria.studio.backend.ddl;

import com.telsaria.studio.common.model.EntityAttribute;

import java.util.Comparator;

class AttributeOrderComparator implements Comparator {

    final CreateTableBuilder builder;

    AttributeOrderComparator(CreateTableBuilder builder) {
        this.builder = builder;
    }

    // id and UUID columns go first
    public int compareAttributes(EntityAttribute o1, EntityAttribute o2) {
        // && binds before ||, so an id attribute always sorts first, even against another id. A
        // UUID column sorts first unless the other attribute is the id.
        if (o1.isId() || "UUID".equals(o1.getColumn()) && !o2.isId())
            return -1;

        if (o2.isId() || "UUID".equals(o2.getColumn()) && !o1.isId())
            return 1;

        return 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Casts without checking, so only EntityAttribute lists may be sorted.
        return compareAttributes((EntityAttribute)o1, (EntityAttribute)o2);
    }

}
