/*
 * Default values for a discriminator column: its name, a string datatype, an empty column
 * definition, and two lengths, 31 and 100, the second named for the no-annotation case.
 */
package com.telsaria.studio.backend.model.annotation;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;

public interface AnnotationDefaults {

    String DISCRIMINATOR_COLUMN_NAME = "DTYPE";

    Datatype DISCRIMINATOR_COLUMN_TYPE = BasicDatatype.String;

    String DISCIMINATOR_COLUMN_COLUMN_DEFINITION = "";

    Integer DISCIMINATOR_COLUMN_LENGTH = 31;

    Integer DISCIMINATOR_NO_ANNOTATION_COLUMN_LENGTH = 100;
}
