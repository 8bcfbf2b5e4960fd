package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.common.model.EntityAttribute;

import java.util.Arrays;
import java.util.List;

/**
 * Overrides only the name and import. Parameters (the message) and the insert condition come from
 * AbstractConstraintAnnotation.
 */
public class NotNullAnnotation extends AbstractConstraintAnnotation {

    public static final String NAME = "NotNull";

    @Override
    public String getName(EntityAttribute property) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute property) {
        return Arrays.asList("javax.validation.constraints.NotNull");
    }
}
