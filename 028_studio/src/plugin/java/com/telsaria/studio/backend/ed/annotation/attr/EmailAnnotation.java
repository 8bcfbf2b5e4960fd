/*
 * Email constraint annotation whose parameters come from PatternAnnotation. A constructor flag
 * selects between the javax.validation and Hibernate Validator Email annotations.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Collections;
import java.util.List;

public class EmailAnnotation extends PatternAnnotation {

    public static final String NAME = "Email";

    /**
     * Set only in the constructor. getFqn and getImports both read it, so the fully qualified name
     * and the import name the same class.
     */
    private boolean version_7_0_plus;

    public EmailAnnotation(boolean version_7_0_plus) {
        this.version_7_0_plus = version_7_0_plus;
    }

    @Override
    public String getFqn(EntityAttribute attribute) {
        return version_7_0_plus ? "javax.validation.constraints.Email" : "org.hibernate.validator.constraints.Email";
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Collections.singletonList(version_7_0_plus ? "javax.validation.constraints.Email" : "org.hibernate.validator.constraints.Email");
    }
}
