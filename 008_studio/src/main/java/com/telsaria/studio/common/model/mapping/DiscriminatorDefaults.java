/*
 * Constant defaults for an entity discriminator: column name, Java type, empty value, and a
 * default and a text length.
 */
package com.telsaria.studio.common.model.mapping;

import com.telsaria.studio.common.model.JavaDatatype;
import com.telsaria.studio.common.model.TypeInfo;

public interface DiscriminatorDefaults {

    String DISCRIMINATOR_COLUMN = "DTYPE";
    TypeInfo DEFAULT_TYPE = JavaDatatype.String;
    String EMPTY_VALUE = "";
    Integer DEFAULT_LENGTH = 31;
    Integer DEFAULT_TEXT_LENGTH = 100;
}
