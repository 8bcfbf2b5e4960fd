package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

public class IdAnnotation extends Annotation {

     public static final String NAME = "Id";

     public static final String FQN = "javax.persistence.Id";

     /**
      * Only a String id is written as a field of the entity itself; the other id types come from
      * the base class.
      */
     @Override
     public boolean isInsert(EntityAttribute attribute, Entity entity) {
          return IdTypeHelper.getIdType(entity) == IdTypeHelper.IdType.STRING && attribute.isId();
     }

     @Override
     public String getFqn(EntityAttribute attribute) {
          return FQN;
     }
}
