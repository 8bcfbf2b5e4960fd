/*
 * Marks an attribute as the embedded id: isInsert accepts only an attribute that is both embedded
 * and the id, which is exactly the case EmbeddedAnnotation.insertCondition rejects, so at most one
 * of the two annotations is inserted.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Collections;
import java.util.List;

/**
 * The counterpart of EmbeddedAnnotation for an embedded attribute that is also the id.
 */
public class EmbeddedIdAnnotation extends Annotation {

     public static final String NAME = "EmbeddedId";

     public static final String FQN = "javax.persistence.EmbeddedId";

     @Override
     public boolean isInsert(EntityAttribute attribute, Entity entity) {
          return attribute.isEmbedded()
                  && attribute.isId();
     }

     @Override
     public String getFqn(EntityAttribute attribute) {
          return FQN;
     }

     /**
      * Returns the constant instead of deriving it from FQN as the base class does, though both
      * give EmbeddedId.
      */
     @Override
     public String getName(EntityAttribute attribute) {
          return NAME;
     }

     @Override
     public List<String> getImports(EntityAttribute attribute) {
          return Collections.singletonList(FQN);
     }
}
