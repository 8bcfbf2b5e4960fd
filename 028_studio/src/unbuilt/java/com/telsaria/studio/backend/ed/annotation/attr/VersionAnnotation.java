/*
 * Describes the Version persistence annotation and when it applies to an entity attribute.
 * isInsert requires a versioned entity plus an Integer attribute named exactly "version". The
 * annotation name and its single import are fixed.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class VersionAnnotation extends Annotation {
    public static final String NAME = "Version";

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity) {
        // All three conditions must hold: an Integer "version" on a versioned entity qualifies,
        // but a "version" of any other basic type does not.
        return entity.isVersioned()
                && Objects.equals(attribute.getName(), "version")
                && attribute.getType() == BasicDatatype.Integer;
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Collections.singletonList("javax.persistence.Version");
    }
}
