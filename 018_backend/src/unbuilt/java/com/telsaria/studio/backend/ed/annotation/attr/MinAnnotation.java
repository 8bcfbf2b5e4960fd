/*
 * Supplies the Min name and its javax.validation import; the inherited min/max logic builds the
 * value parameter from the attribute's constraint.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Arrays;
import java.util.List;

public class MinAnnotation extends MinMaxAnnotation {

    public static final String NAME = "Min";

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Arrays.asList("javax.validation.constraints.Min");
    }
}
