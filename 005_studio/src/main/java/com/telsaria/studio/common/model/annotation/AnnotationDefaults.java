/*
 * Interface constants, implicitly public static final, giving discriminator column defaults: name
 * DTYPE, string datatype and length 31, plus a separate no-annotation length of 100.
 */
package com.telsaria.studio.common.model.annotation;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Datatypes;

public interface AnnotationDefaults {

    String DISCRIMINATOR_COLUMN_NAME = "DTYPE";
    Datatype DISCRIMINATOR_COLUMN_TYPE = Datatypes.BasicDatatype.String;
    String DISCIMINATOR_COLUMN_COLUMN_DEFINITION = "";
    Integer DISCIMINATOR_COLUMN_LENGTH = 31;
    Integer DISCIMINATOR_NO_ANNOTATION_COLUMN_LENGTH = 100;
}
