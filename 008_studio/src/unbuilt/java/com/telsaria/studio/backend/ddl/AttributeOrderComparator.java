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
        // An id attribute sorts before a non-id one. Among non-ids, a UUID column sorts before
        // other columns. Two ids, or two UUID columns, compare equal.
        if (o1.isId() && !o2.isId() || !o1.isId() && !o2.isId()
                && "UUID".equals(o1.getColumn()) && !"UUID".equals(o2.getColumn()))
            return -1;

        if (o2.isId() && !o1.isId() || !o1.isId() && !o2.isId()
                && "UUID".equals(o2.getColumn()) && !"UUID".equals(o1.getColumn()))
            return 1;

        return 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Casts without checking, so only EntityAttribute lists may be sorted.
        return compareAttributes((EntityAttribute)o1, (EntityAttribute)o2);
    }

}
