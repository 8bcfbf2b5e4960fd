/*
 * Maps the Past validation constraint onto an attribute. Applicability and parameters come from
 * AbstractMessageConstraintAnnotation; this class supplies only the annotation name and the
 * import.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.common.model.EntityAttribute;

import java.util.Arrays;
import java.util.List;

public class PastAnnotation extends AbstractMessageConstraintAnnotation {

    public static final String ANNOTATION_NAME = "Past";

    @Override
    public String getName(EntityAttribute attribute) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getClassNames(EntityAttribute attribute) {
        return Arrays.asList(
                "javax.validation.constraints.Past"
        );
    }
}
