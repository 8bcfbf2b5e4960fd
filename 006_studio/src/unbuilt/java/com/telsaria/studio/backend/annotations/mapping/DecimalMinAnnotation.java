/*
 * Emits @DecimalMin from an enabled model constraint of the same name, with message and value
 * parameters built by ValueConstraintBase.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.telsaria.studio.common.model.ModelProperty;

import java.util.Arrays;
import java.util.List;

public class DecimalMinAnnotation extends ValueConstraintBase {

    public static final String DECIMAL_MIN_NAME = "DecimalMin";

    @Override
    public String getAnnotationName(ModelProperty property) {
        // This name also selects which model constraint findConstraint matches.
        return DECIMAL_MIN_NAME;
    }

    @Override
    public List<String> getImports(ModelProperty property) {
        return Arrays.asList("javax.validation.constraints.DecimalMin");
    }
}
