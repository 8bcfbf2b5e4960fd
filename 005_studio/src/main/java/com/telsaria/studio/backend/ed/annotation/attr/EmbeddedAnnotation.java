package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

/**
 * insertCondition is also the precondition of EmbeddedParametersAnnotation and of the attribute and
 * association override annotations.
 */
public class EmbeddedAnnotation extends Annotation {

    public static final String NAME = "Embedded";

    /**
     * An embedded id gets EmbeddedIdAnnotation instead, so the two never apply together.
     */
    public static boolean insertCondition(EntityAttribute attribute) {
        return attribute.isEmbedded()
                && !attribute.isId();
    }

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity, Project project) {
        return insertCondition(attribute);
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Arrays.asList("javax.persistence.Embedded");
    }
}
