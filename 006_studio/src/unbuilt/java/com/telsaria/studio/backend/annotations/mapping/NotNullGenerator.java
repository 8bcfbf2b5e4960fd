/*
 * Emits the NotNull constraint with the import javax.validation.constraints.NotNull. Applicability
 * and parameters come from MessageConstraintBase, because this class only supplies the name and
 * the import.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.telsaria.studio.common.model.ModelProperty;

import java.util.Arrays;
import java.util.List;

public class NotNullGenerator extends MessageConstraintBase {

    public final static String ANNOTATION_NAME = "NotNull";

    @Override
    public String getAnnotationName(ModelProperty property) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getImports(ModelProperty property) {
        return Arrays.asList("javax.validation.constraints.NotNull");
    }
}
