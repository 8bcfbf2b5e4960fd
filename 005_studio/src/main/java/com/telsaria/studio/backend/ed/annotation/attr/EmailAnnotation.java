/*
 * Keeps PatternAnnotation's behaviour but reports the name Email and imports the Hibernate
 * Validator Email constraint, so only the name and the import differ from PatternAnnotation.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.common.model.EntityAttribute;

import java.util.Arrays;
import java.util.List;

public class EmailAnnotation extends PatternAnnotation {

    public static final String NAME = "Email";

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Arrays.asList("org.hibernate.validator.constraints.Email");
    }
}
