/*
 * Emits @DecimalMax from an enabled model constraint of the same name, with message and value
 * parameters built by ValueConstraintBase.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.telsaria.studio.common.model.ModelProperty;

import java.util.Arrays;
import java.util.List;

public class DecimalMaxAnnotation extends ValueConstraintBase {

    public static final String DECIMAL_MAX_NAME = "DecimalMax";

    @Override
    public String getAnnotationName(ModelProperty property) {
        // This name also selects which model constraint findConstraint matches.
        return DECIMAL_MAX_NAME;
    }

    @Override
    public List<String> getImports(ModelProperty property) {
        return Arrays.asList("javax.validation.constraints.DecimalMax");
    }
}
