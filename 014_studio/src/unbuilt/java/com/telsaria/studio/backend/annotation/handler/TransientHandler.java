/*
 * Adds the javax.persistence Transient annotation to transient attributes.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class TransientHandler extends AnnotationHandler {

    public static final String TRANSIENT_ANNOTATION = "Transient";

    @Override
    public boolean isApplicable(EntityAttribute attribute, EntityDescriptor entity, Project app) {
        // A transient attribute is skipped only when it is also a meta-property of an entity that
        // EntityUtils treats as non-persistent. A transient meta-property on a persistent entity,
        // or any plain transient attribute, still gets the annotation.
        return attribute.isTransient() && !(attribute.isMetaProperty() && EntityUtils.isNonPersistent(entity));
    }

    @Override
    public String getAnnotationName(EntityAttribute attribute) {
        return TRANSIENT_ANNOTATION;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Arrays.asList("javax.persistence.Transient");
    }
}
