/*
 * Gives @DecimalMin, with the value and message handled by the parent, to attributes holding an
 * enabled constraint named "DecimalMin"; the parent matches constraints by the name returned here.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.common.model.EntityAttribute;

import java.util.Arrays;
import java.util.List;

public class DecimalMinAnnotation extends AbstractValueConstraintAnnotation {
    public static final String decimalMinName = "DecimalMin";

    @Override
    public String getName(EntityAttribute attribute) {
        return decimalMinName;
    }

    @Override
    public List<String> getClassNames(EntityAttribute attribute) {
        return Arrays.asList("javax.validation.constraints.DecimalMin");
    }

}
