/*
 * Keeps all behavior from PatternAnnotation except the annotation name and its import, which is
 * the Hibernate Validator Email class.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.common.model.EntityAttribute;

import java.util.Arrays;
import java.util.List;

public class EmailAnnotation extends PatternAnnotation {
    public static final String emailName = "Email";

    @Override
    public String getName(EntityAttribute attribute) {
        return emailName;
    }

    @Override
    public List<String> getClassNames(EntityAttribute attribute) {
        return Arrays.asList("org.hibernate.validator.constraints.Email");
    }

}
