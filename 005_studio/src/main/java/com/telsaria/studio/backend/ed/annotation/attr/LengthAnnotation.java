package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.common.model.EntityAttribute;

import java.util.Arrays;
import java.util.List;

/**
 * Hibernate Validator's Length. Parameters (message, min, max) and the insert condition come from
 * AbstractSizeAnnotation.
 */
public class LengthAnnotation extends AbstractSizeAnnotation {

    public static final String NAME = "Length";

    @Override
    public String getName(EntityAttribute property) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute property) {
        return Arrays.asList("org.hibernate.validator.constraints.Length");
    }
}
