/*
 * Supplies the JPA @Transient annotation, with no parameters of its own and a single import, for
 * properties flagged transient.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.backend.entity.EntityUtils2;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

/**
 * Generates a code for @Transient annotation
 */
public class TransientGenerator extends AnnotationHandler {

    public static final String NAME = "Transient";

    @Override
    public boolean isApplicable(MetaPropertyInfo property, ClassMetadata classMetadata, Project project) {
        // A transient non-meta property always gets the annotation; a transient meta property gets
        // it only when EntityUtils2.isNotPersistent is false for its class.
        return property.isTransient()
                && (!property.isMetaProperty() || !EntityUtils2.isNotPersistent(classMetadata));
    }

    @Override
    public String getName(MetaPropertyInfo property) {
        return NAME;
    }

    @Override
    public List<String> getImports(MetaPropertyInfo property) {
        return Arrays.asList("javax.persistence.Transient");
    }
}
