/*
 * Supplies the javax.validation Size constraint name; everything else is inherited from
 * AbstractSizeAnnotation.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.model.EntityAttribute;

public class SizeAnnotation extends AbstractSizeAnnotation {

     public static final String NAME = "Size";

     public static final String FQN = "javax.validation.constraints.Size";

     @Override
     public String getFqn(EntityAttribute attribute) {
          return FQN;
     }
}
