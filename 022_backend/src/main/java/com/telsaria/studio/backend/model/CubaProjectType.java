/*
 * Three project kinds. isCuba is true for both PARSED_CUBA and NON_PARSED_CUBA, while isParsed is
 * true only for PARSED_CUBA.
 */
package com.telsaria.studio.backend.model;

public enum  CubaProjectType {
    PARSED_CUBA,
    NON_PARSED_CUBA,
    NON_CUBA;

    public boolean isNonCuba() {
        return this == NON_CUBA;
    }

    public boolean isParsed() {
        return this == PARSED_CUBA;
    }

    public boolean isCuba() {
        return !isNonCuba();
    }

}
