/*
 * Emits the Hibernate Validator @Email annotation; only the name and the import are set here, and
 * everything else comes from PatternGenerator.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.telsaria.studio.common.model.ModelProperty;

import java.util.Arrays;
import java.util.List;

public class EmailAnnotation extends PatternGenerator {

    public static final String EMAIL_NAME = "Email";

    @Override
    public String getAnnotationName(ModelProperty property) {
        return EMAIL_NAME;
    }

    @Override
    public List<String> getImports(ModelProperty property) {
        return Arrays.asList("org.hibernate.validator.constraints.Email");
    }
}
