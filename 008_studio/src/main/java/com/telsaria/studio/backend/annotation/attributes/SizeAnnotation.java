/*
 * Maps the Size validation constraint onto an attribute. Its min/max handling comes from
 * AbstractMinMaxConstraintAnnotation; this class supplies only the annotation name and the import.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.common.model.EntityAttribute;

import java.util.Arrays;
import java.util.List;

public class SizeAnnotation extends AbstractMinMaxConstraintAnnotation {

    public static final String ANNOTATION_NAME = "Size";

    @Override
    public String getName(EntityAttribute attribute) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getClassNames(EntityAttribute attribute) {
        return Arrays.asList(
                "javax.validation.constraints.Size"
        );
    }
}
