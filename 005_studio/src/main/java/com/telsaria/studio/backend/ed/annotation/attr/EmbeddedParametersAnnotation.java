/*
 * Adds @EmbeddedParameters to a non-id embedded attribute whose embedded value must not be null.
 * It supplies the nullAllowed parameter, the one parameter name it recognizes, and the import of
 * the annotation.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Added only when the embedded value may not be null.
 */
public class EmbeddedParametersAnnotation extends Annotation {

    public static final String NAME = "EmbeddedParameters";

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity, Project project) {
        // This reuses EmbeddedAnnotation's check, so it can hold only where that check holds: the
        // attribute is embedded and is not the id. Allowing null makes the condition false, which
        // removes the annotation.
        return EmbeddedAnnotation.insertCondition(attribute)
                && !attribute.isEmbeddedParamNullAllowed();
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Always false, because isInsert excludes attributes where null is allowed.
        params.put("nullAllowed", "false");
        return params;
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        // nullAllowed is the only known parameter name. Arrays.asList returns a fixed-size list.
        return Arrays.asList("nullAllowed");
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Arrays.asList("com.telsaria.cuba.core.entity.annotation.EmbeddedParameters");
    }
}
