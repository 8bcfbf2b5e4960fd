package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

public class EmbeddedIdAnnotation extends Annotation {

     public static final String NAME = "EmbeddedId";

     public static final String FQN = "javax.persistence.EmbeddedId";

     @Override
     public boolean isInsert(EntityAttribute attribute, Entity entity) {
          return attribute.isEmbedded() && attribute.isId();
     }

     @Override
     public String getFqn(EntityAttribute attribute) {
          return FQN;
     }
}
