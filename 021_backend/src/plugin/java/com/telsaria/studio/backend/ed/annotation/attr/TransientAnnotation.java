/*
 * Decides where a JPA Transient annotation goes for a transient attribute, without adding any
 * parameters. The decision depends on whether a field is created, whether the entity is persistent
 * and whether a getter already carries the annotation.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Objects;

import one.util.streamex.StreamEx;

public class TransientAnnotation extends Annotation {

     public static final String NAME = "Transient";

     public static final String FQN = "javax.persistence.Transient";

     @Override
     public boolean isInsert(EntityAttribute attr, Entity entity) {
          // The condition reduces to this: without a created field, annotate only in persistent
          // entities; with a created field, annotate unless it is a meta property of a
          // non-persistent entity.
          return !isGetterHasAnn(attr, entity) &&
                  ((attr.isTransient() && !entity.isNonPersistent() && !attr.isCreateField()) ||
                   (attr.isTransient() && (!attr.isMetaProperty() || !entity.isNonPersistent()) && attr.isCreateField()));
     }

     private boolean isGetterHasAnn(EntityAttribute attr, Entity entity) {
          // This only applies to attributes that create a field. It is true when an entity method
          // mapped to the same attribute name already lists Transient, so the annotation is not
          // put on both the method and the field.
          return attr.isCreateField() && StreamEx.of(entity.getMethods())
                  .anyMatch(m -> Objects.equals(m.getAttrName(), attr.getName())
                          &&  m.getAnnotations().contains(TransientAnnotation.NAME));
     }

     @Override
     public String getFqn(EntityAttribute attribute) {
          return FQN;
     }
}
