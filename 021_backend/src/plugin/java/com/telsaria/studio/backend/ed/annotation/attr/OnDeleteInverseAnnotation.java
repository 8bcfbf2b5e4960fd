/*
 * Decides whether an attribute gets an OnDeleteInverse annotation and builds its single value
 * parameter from the attribute's inverse delete policy. The annotation is added only when the
 * check shared with the cardinality annotations passes and a policy is set.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class OnDeleteInverseAnnotation extends Annotation {

     public static final String NAME = "OnDeleteInverse";

     public static final String FQN = "com.telsaria.cuba.core.entity.annotation.OnDeleteInverse";

     @Override
     public boolean isInsert(EntityAttribute attr, Entity entity) {
          return AbstractCardinalityAnnotation.insertCondition(attr) && attr.getOnDeleteInverse() != null;
     }

     @Override
     public LinkedHashMap<String, String> getParams(EntityAttribute attr) {
          LinkedHashMap<String, String> params = new LinkedHashMap<>();
          // Left unquoted because it is a Java expression, not a string literal. A policy whose
          // toString() is "CASCADE" gives "com.telsaria.cuba.core.global.DeletePolicy.CASCADE".
          params.put("value", "com.telsaria.cuba.core.global.DeletePolicy." + attr.getOnDeleteInverse().toString());
          return params;
     }

     @Override
     public List<String> knownAttributes(EntityAttribute attr) {
          // Only the value key is recognised on this annotation.
          return Arrays.asList("value", "value");
     }

     @Override
     public String getFqn(EntityAttribute attribute) {
          // The same name is returned whatever attribute is passed.
          return FQN;
     }
}
