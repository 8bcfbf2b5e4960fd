/*
 * Adds a version annotation only to the integer attribute named version on an entity that is
 * versioned.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class VersionAnnotation extends Annotation {

    public static final String NAME = "Version";
    
    @Override
    public boolean isInsert(EntityAttribute property, Entity entity, Project project) {
        // Objects.equals makes a null name give false rather than throw. The type is compared by
        // identity with the Integer basic datatype, so an attribute named version with any other
        // type is skipped.
        return entity.isVersioned() && Objects.equals(property.getName(), "version") && property.getType() == Datatypes.BasicDatatype.Integer;
    }

    @Override
    public String getName(EntityAttribute property) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute property) {
        return Collections.singletonList("javax.persistence.Version");
    }
}
