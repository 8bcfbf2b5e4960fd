/*
 * Emits the Max constraint and imports javax.validation.constraints.Max; its numeric value and
 * parameter handling come from SingleValueGenerator, which reads a LongConstraint.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.telsaria.studio.common.model.ModelProperty;

import java.util.Arrays;
import java.util.List;

public class MaxGenerator extends SingleValueGenerator {

    public final static String ANNOTATION_NAME = "Max";

    @Override
    public String getAnnotationName(ModelProperty property) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getImports(ModelProperty property) {
        return Arrays.asList("javax.validation.constraints.Max");
    }
}
