/*
 * Describes the Transient persistence annotation for entity attributes and decides when it should
 * be added. isInsert first checks whether a getter already carries the annotation, then applies
 * separate rules for attributes that do and do not create a field. The only import returned is
 * javax.persistence.Transient.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Method;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import one.util.streamex.StreamEx;

public class TransientAnnotation extends Annotation {
    public static final String NAME = "Transient";

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity) {
        // If a matching getter already lists "Transient", the attribute itself is not annotated.
        if (isGetterHasAnn(attribute, entity)) return false;

        // Both branches require a transient attribute; without createField the entity must be
        // persistent, while with createField a non-meta attribute qualifies even on a
        // non-persistent entity, so a transient createField meta property on a non-persistent
        // entity gets false.
        return (attribute.isTransient() && !entity.isNonPersistent() && !attribute.isCreateField()) ||
                (attribute.isTransient() && (!attribute.isMetaProperty() || !entity.isNonPersistent()) && attribute.isCreateField());
    }

    /**
     * Only createField attributes are checked; it returns true when any method whose attrName
     * equals the attribute name has "Transient" among its annotations.
     */
    private boolean isGetterHasAnn(EntityAttribute attribute, Entity entity) {
        if (attribute.isCreateField()) {
            Optional<Method> method = StreamEx.of(entity.getMethods())
                    .findFirst(m -> Objects.equals(m.getAttrName(), attribute.getName()) &&
                            m.getAnnotations().contains(NAME));
            return method.isPresent();
        }
        return false;
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Collections.singletonList("javax.persistence.Transient");
    }
}
