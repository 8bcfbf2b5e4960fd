/*
 * Adds JPA @Embedded to attributes that are embedded but not ids. isEmbeddedNonId is the shared
 * test that the override mappers and EmbeddedParametersAnnotation also start from;
 * EmbeddedIdAnnotation covers embedded ids.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.backend.annotations.AnnotationMapper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class EmbeddedAnnotation extends AnnotationMapper {
    public static final String embeddedName = "Embedded";

    /**
     * For any embedded attribute, exactly one of this test and the embedded-id test holds.
     */
    public static boolean isEmbeddedNonId(EntityAttribute attribute) {
        return attribute.isEmbedded()
                && !attribute.isId();
    }

    @Override
    public boolean isApplicable(EntityAttribute attribute, Entity entity, Project science) {
        return isEmbeddedNonId(attribute);
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return embeddedName;
    }

    @Override
    public List<String> getClassNames(EntityAttribute attribute) {
        return Arrays.asList("javax.persistence.Embedded");
    }

}
