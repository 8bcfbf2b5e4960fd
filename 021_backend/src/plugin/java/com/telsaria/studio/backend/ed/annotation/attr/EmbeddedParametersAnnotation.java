/*
 * Adds the EmbeddedParameters annotation to a non-nullable embedded attribute. isInsert reuses
 * EmbeddedAnnotation's condition, so an embedded id never gets it. getParams supplies nullAllowed
 * = false, which the base generate writes as @EmbeddedParameters(nullAllowed = false), because the
 * key is not "value". Unknown parameters read from the attribute can replace that value or follow
 * it.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Added only when the embedded value may not be null.
 */
public class EmbeddedParametersAnnotation extends Annotation {

     public static final String NAME = "EmbeddedParameters";

     public static final String FQN = "com.telsaria.cuba.core.entity.annotation.EmbeddedParameters";

     @Override
     public boolean isInsert(EntityAttribute attribute, Entity entity) {
          return EmbeddedAnnotation.insertCondition(attribute)
                  && !attribute.isEmbeddedParamNullAllowed();
     }

     @Override
     public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
          LinkedHashMap<String, String> params = new LinkedHashMap<>();
          // Always false, because isInsert excludes attributes where null is allowed.
          params.put("nullAllowed", "false");
          return params;
     }

     @Override
     public List<String> knownAttributes(EntityAttribute attribute) {
          // Arrays.asList gives a fixed-size list, so callers cannot add to it.
          return Arrays.asList("nullAllowed");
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
