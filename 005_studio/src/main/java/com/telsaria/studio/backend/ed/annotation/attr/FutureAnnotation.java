package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.common.model.EntityAttribute;

import java.util.Arrays;
import java.util.List;

/**
 * Overrides only the name and import. Parameters and the insert condition come from
 * AbstractConstraintAnnotation.
 */
public class FutureAnnotation extends AbstractConstraintAnnotation {

    public static final String NAME = "Future";

    @Override
    public String getName(EntityAttribute property) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute property) {
        return Arrays.asList("javax.validation.constraints.Future");
    }
}
