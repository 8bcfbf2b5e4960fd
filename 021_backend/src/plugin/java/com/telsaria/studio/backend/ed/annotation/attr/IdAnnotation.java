package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

/**
 * Only an entity with a String id declares the id field itself and so gets @Id on it; the other id
 * types come from the base class.
 */
public class IdAnnotation extends Annotation {

     public static final String NAME = "Id";

     public static final String FQN = "javax.persistence.Id";

     @Override
     public boolean isInsert(EntityAttribute attribute, Entity entity) {
          return IdTypeHelper.getIdType(entity) == IdTypeHelper.IdType.STRING
                  && attribute.isId();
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
