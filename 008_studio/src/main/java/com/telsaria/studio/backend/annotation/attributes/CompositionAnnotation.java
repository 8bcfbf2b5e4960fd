/*
 * Marks attributes whose mapping type is COMPOSITION with the @Composition annotation named in
 * getClassNames. It supplies no parameters of its own.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.backend.annotations.AnnotationMapper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityAttribute.MappingType;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class CompositionAnnotation extends AnnotationMapper {
    public static final String compositionName = "Composition";

    @Override
    public boolean isApplicable(EntityAttribute attribute, Entity entity, Project science) {
        // Any other mapping type, or a null one, fails this identity comparison, and the
        // annotation is not added.
        return attribute.getMappingType() == MappingType.COMPOSITION;
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return compositionName;
    }

    @Override
    public List<String> getClassNames(EntityAttribute attribute) {
        return Arrays.asList("com.telsaria.chile.core.annotations.Composition");
    }

}
