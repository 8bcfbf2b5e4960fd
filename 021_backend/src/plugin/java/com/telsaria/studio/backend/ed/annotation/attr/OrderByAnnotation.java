/*
 * Emits a JPA OrderBy annotation for an attribute that passes the shared cardinality check and has
 * a non-blank order-by text. The text goes into the value parameter as a quoted literal built by
 * AnnotationHelper.wrap. Ordering by id ascending, written as "id" or "id ASC", gives no value, so
 * the annotation has no parameters.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class OrderByAnnotation extends Annotation {

     public static final String NAME = "OrderBy";

     public static final String FQN = "javax.persistence.OrderBy";

     @Override
     public boolean isInsert(EntityAttribute attr, Entity entity) {
          return AbstractCardinalityAnnotation.insertCondition(attr) && !StringUtils.isBlank(attr.getOrderBy());
     }

     @Override
     public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
          LinkedHashMap<String, String> params = new LinkedHashMap<>();
          String annVal = orderByAnnotationValue(attribute);
          // A null value means default ordering, so no key is put and the map stays empty.
          if (annVal != null)
               params.put("value", annVal);
          return params;
     }

     @Nullable
     private String orderByAnnotationValue(EntityAttribute attribute) {
          // Trimming first keeps leading or trailing spaces from changing the token count checked
          // below.
          String orderBy = StringUtils.trimToEmpty(attribute.getOrderBy());
          if (StringUtils.isBlank(orderBy))
               return null;

          // Splits on runs of whitespace, so "id   ASC" becomes the two tokens id and ASC. The
          // match is case-sensitive, so "id asc" is kept as written.
          String[] parsed = orderBy.split("\\s+");

          // ascending order by id needs no explicit value
          if (parsed.length == 2 && parsed[0].equals("id") && parsed[1].equals("ASC")
                  || parsed.length == 1 && parsed[0].equals("id"))
               return null;

          // Any other ordering, for example "name DESC", is wrapped whole as the user typed it,
          // not rebuilt from the tokens.
          return AnnotationHelper.wrap(orderBy);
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
