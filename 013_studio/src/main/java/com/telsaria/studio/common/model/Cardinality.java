/*
 * Enumerates the four relationship cardinalities, each carrying a display name, and sorts them
 * into many-valued and single-valued groups.
 */
package com.telsaria.studio.common.model;

import java.util.Arrays;
import java.util.List;

public enum  Cardinality {
    ONE_TO_ONE("OneToOne"),
    ONE_TO_MANY("OneToMany"),
    MANY_TO_ONE("ManyToOne"),
    MANY_TO_MANY("ManyToMany");

    public final String presentableName;

    Cardinality(String presentableName) {
        this.presentableName = presentableName;
    }

    public String getPresentableName() {
        return presentableName;
    }

    /**
     * True only for ONE_TO_MANY and MANY_TO_MANY, the complement of singleValuedCardinalities.
     */
    public boolean isMany() {
        return equals(ONE_TO_MANY) || equals(MANY_TO_MANY);
    }

    public static List<Cardinality> singleValuedCardinalities(){
        return Arrays.asList(ONE_TO_ONE, MANY_TO_ONE);
    }

}
