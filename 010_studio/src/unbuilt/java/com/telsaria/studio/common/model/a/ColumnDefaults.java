/*
 * Constants for column defaults, including the discriminator column name, datatype, value and two
 * length limits. As interface fields they are all implicitly public, static and final.
 */
package com.telsaria.studio.common.model.a;

import com.telsaria.studio.common.model.ClassInfo;
import com.telsaria.studio.common.model.Datatypes$BasicDatatype;

public interface ColumnDefaults {
    String discriminatorColumn = "DTYPE";
    ClassInfo defaultDatatype = Datatypes$BasicDatatype.String;
    String defaultValue = "";
    Integer defaultLength = 31;
    Integer maxLength = 100;
}
