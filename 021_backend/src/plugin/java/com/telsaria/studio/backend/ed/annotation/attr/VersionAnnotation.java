/*
 * Marks the JPA optimistic-lock version attribute. It does so only in versioned entities and only
 * for an attribute named exactly version whose type is Integer; parameters are inherited.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Objects;

public class VersionAnnotation extends Annotation {

     public static final String NAME = "Version";

     public static final String FQN = "javax.persistence.Version";

     @Override
     public boolean isInsert(EntityAttribute attr, Entity entity) {
          return entity.isVersioned() &&
                  Objects.equals(attr.getName(), "version") &&
                  attr.getType() == Datatypes.BasicDatatype.Integer;
     }

     @Override
     public String getFqn(EntityAttribute attribute) {
          return FQN;
     }
}
