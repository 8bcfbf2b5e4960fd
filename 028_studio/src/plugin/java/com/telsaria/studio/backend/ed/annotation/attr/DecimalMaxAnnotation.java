/*
 * DecimalMax variant of DecimalMinMaxAnnotation; only the name and the import differ.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Collections;
import java.util.List;

public class DecimalMaxAnnotation extends DecimalMinMaxAnnotation {

    /**
     * Also serves as the constraint name that getConstraint matches, so it must equal the name
     * stored on the attribute's constraint.
     */
    public static final String NAME = "DecimalMax";

    @Override
    public String getFqn(EntityAttribute attribute) {
        return "javax.validation.constraints.DecimalMax";
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Collections.singletonList("javax.validation.constraints.DecimalMax");
    }
}
