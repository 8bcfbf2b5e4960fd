/*
 * Join modelling constants: a discriminator column name, a string type identity, an empty string
 * and the hash multiplier 31.
 */
package com.telsaria.studio.common.model.join;

import com.telsaria.studio.common.model.ClassIdentity;
import com.telsaria.studio.common.model.DataType;

public interface JoinConstants {
    String discriminatorColumn = "DTYPE";

    ClassIdentity stringType = DataType.String;

    String EMPTY = "";

    /**
     * Prime number.
     */
    Integer HASH_PRIME = 31;
}
