/*
 * Adds a JPA Temporal annotation whose value names the TemporalType constant matching the
 * attribute's temporal type. It applies only to attributes that have a temporal type, are not meta
 * properties and are not SQL-typed.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class TemporalAnnotation extends Annotation {

     public static final String NAME = "Temporal";

     public static final String FQN = "javax.persistence.Temporal";

     @Override
     public boolean isInsert(EntityAttribute attr, Entity entity) {
          // The non-null temporal type checked here is what lets getParams call toString without a
          // check.
          return attr.getTemporalType() != null && !attr.isMetaProperty() && !attr.isSqlType();
     }

     @Override
     public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
          LinkedHashMap<String, String> params = new LinkedHashMap<>();
          // This is left unquoted as a Java expression; a type whose toString() is DATE gives
          // javax.persistence.TemporalType.DATE.
          params.put("value", "javax.persistence.TemporalType." + attribute.getTemporalType().toString());

          return params;
     }

     @Override
     public List<String> knownAttributes(EntityAttribute attr) {
          return Arrays.asList("value", "value");
     }

     @Override
     public String getFqn(EntityAttribute attribute) {
          return FQN;
     }
}
