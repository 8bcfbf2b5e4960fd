/*
 * Adds @EmbeddedParameters to embedded non-id attributes whose model does not allow a null
 * embedded value. The only parameter is always nullAllowed = false, because when nulls are allowed
 * the annotation is not added at all.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.backend.annotations.AnnotationMapper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class EmbeddedParametersAnnotation extends AnnotationMapper {
    public static final String embeddedParametersName = "EmbeddedParameters";

    @Override
    public boolean isApplicable(EntityAttribute attribute, Entity entity, Project science) {
        // Both conditions must hold; an embedded id never gets this annotation, even if nulls are
        // disallowed.
        return EmbeddedAnnotation.isEmbeddedNonId(attribute)
                && !attribute.isEmbeddedParamNullAllowed();
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return embeddedParametersName;
    }

    @Override
    public List<String> getClassNames(EntityAttribute attribute) {
        return Arrays.asList("com.telsaria.cuba.core.entity.annotation.EmbeddedParameters");
    }

    @Override
    public LinkedHashMap<String, String> createDefaultParams(EntityAttribute attribute) {
        // A new map is built on each call, so changes made to a returned map do not carry over to
        // later calls.
        LinkedHashMap<String, String> props = new LinkedHashMap<>();
        props.put("nullAllowed", "false");
        return props;
    }

}
