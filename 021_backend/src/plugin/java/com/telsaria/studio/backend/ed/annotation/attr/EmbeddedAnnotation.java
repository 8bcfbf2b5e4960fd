package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

public class EmbeddedAnnotation extends Annotation {

     public static final String NAME = "Embedded";

     public static final String FQN = "javax.persistence.Embedded";

     /**
      * An embedded id gets EmbeddedIdAnnotation instead, so the two never apply together.
      */
     public static boolean insertCondition(EntityAttribute attribute) {
          return attribute.isEmbedded() && !attribute.isId();
     }

     @Override
     public boolean isInsert(EntityAttribute attribute, Entity entity) {
          return insertCondition(attribute);
     }

     @Override
     public String getFqn(EntityAttribute attribute) {
          return FQN;
     }
}
