package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

/**
 * insertCondition is also the precondition of the attribute and association override annotations.
 */
public class EmbeddedAnnotation extends Annotation {

     public static final String NAME = "Embedded";

     public static final String FQN = "javax.persistence.Embedded";

     /**
      * An embedded id is not annotated as Embedded.
      */
     public static boolean insertCondition(EntityAttribute attribute) {
          return attribute.isEmbedded()
                  && !attribute.isId();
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
