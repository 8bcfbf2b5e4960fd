/*
 * Emits @Size from an enabled model constraint named Size, with message, min and max parameters
 * supplied by MinMaxConstraintBase.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.telsaria.studio.common.model.ModelProperty;

import java.util.Arrays;
import java.util.List;

public class SizeAnnotation extends MinMaxConstraintBase {

    public static final String SIZE_NAME = "Size";

    @Override
    public String getAnnotationName(ModelProperty property) {
        return SIZE_NAME;
    }

    @Override
    public List<String> getImports(ModelProperty property) {
        return Arrays.asList("javax.validation.constraints.Size");
    }
}
