package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

/**
 * The column of a reference. Parameters come from AbstractColumnAnnotation.
 */
public class JoinColumnAnnotation extends AbstractColumnAnnotation {

     public static final String NAME = "JoinColumn";

     public static final String FQN = "javax.persistence.JoinColumn";

     /**
      * Many-to-one always qualifies, one-to-one only on the owner side. A reference to an entity
      * with a composite key gets JoinColumnsAnnotation instead.
      */
     @Override
     public boolean isInsert(EntityAttribute attribute, Entity entity) {
          return insertCondition(attribute, entity)
                  && AnnotationHelper.isEntity(attribute)
                  && attribute.getType() instanceof Entity
                  && !attribute.isCompKeyType()
                  && (attribute.getCardinality() == EntityAttribute.Cardinality.MANY_TO_ONE
                  || (attribute.getCardinality() == EntityAttribute.Cardinality.ONE_TO_ONE
                  && attribute.isOwner()));
     }

     @Override
     public String getFqn(EntityAttribute attribute) {
          return FQN;
     }

     @Override
     public String getName(EntityAttribute attribute) {
          return NAME;
     }
}
