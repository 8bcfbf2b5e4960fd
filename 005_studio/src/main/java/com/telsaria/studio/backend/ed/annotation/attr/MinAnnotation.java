package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.common.model.EntityAttribute;

import java.util.Arrays;
import java.util.List;

/**
 * Finds its constraint by the name Min; the value param is built by MinMaxAnnotation.
 */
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
