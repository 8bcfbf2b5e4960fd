/*
 * Supplies the JPA @Version annotation, with no parameters of its own and a single import.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.Project;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Generates a code for @Version annotation
 */
public class VersionGenerator extends AnnotationHandler {

    public static final String NAME = "Version";

    @Override
    public boolean isApplicable(MetaPropertyInfo property, ClassMetadata classMetadata, Project project) {
        // All three must hold: the class is versioned, the property is named exactly version, and
        // its type is the DataType.Integer instance itself, compared by reference.
        return classMetadata.isVersioned()
                && Objects.equals(property.getName(), "version")
                && property.getType() == DataType.Integer;
    }

    @Override
    public String getName(MetaPropertyInfo property) {
        return NAME;
    }

    @Override
    public List<String> getImports(MetaPropertyInfo property) {
        return Collections.singletonList("javax.persistence.Version");
    }
}
