package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.model.EntityAttribute;

/**
 * Only the FQN is defined here. Insertion and parameters are inherited unchanged from
 * AbstractConstraintAnnotation.
 */
public class FutureAnnotation extends AbstractConstraintAnnotation {

     public static final String NAME = "Future";

     public static final String FQN = "javax.validation.constraints.Future";

     @Override
     public String getFqn(EntityAttribute attribute) {
          return FQN;
     }
}
