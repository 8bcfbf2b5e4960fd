package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

/**
 * Only an entity with a String id declares the id field itself and so gets @Id on it; the other id
 * types come from the base class.
 */
public class IdAnnotation extends Annotation {

    public static final String NAME = "Id";

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity, Project project) {
        return IdTypeHelper.getIdType(entity) == IdTypeHelper.IdType.STRING
                && attribute.isId();
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Arrays.asList("javax.persistence.Id");
    }
}
