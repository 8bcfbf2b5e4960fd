/*
 * Supplies the Length constraint annotation for an entity attribute: the name and the Hibernate
 * Validator import are fixed here, and all other behavior comes from
 * AbstractMinMaxConstraintAnnotation.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.common.model.EntityAttribute;

import java.util.Arrays;
import java.util.List;

public class LengthAnnotation extends AbstractMinMaxConstraintAnnotation {
    public static final String ANNOTATION_NAME = "Length";

    @Override
    public String getName(EntityAttribute entityAttribute) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getClassNames(EntityAttribute entityAttribute) {
        return Arrays.asList(
                "org.hibernate.validator.constraints.Length"
        );
    }
}
