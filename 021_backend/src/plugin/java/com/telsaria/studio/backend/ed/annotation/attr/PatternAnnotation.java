/*
 * Builds a Pattern constraint annotation. It adds a quoted regexp parameter to the parameters the
 * constraint base class supplies. This happens only when the attribute's constraint is a
 * PatternConstraint with a non-blank expression.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.backend.model.Constraint;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.PatternConstraint;

import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class PatternAnnotation extends AbstractConstraintAnnotation {

     public static final String NAME = "Pattern";

     public static final String FQN = "javax.validation.constraints.Pattern";

     public static final String REGEXP = "regexp";

     @Override
     public String getFqn(EntityAttribute attribute) {
          return FQN;
     }

     @Override
     public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
          // Starting from the inherited map keeps the common constraint parameters first, with
          // regexp inserted after them in the LinkedHashMap order.
          LinkedHashMap<String, String> params = super.getParams(attribute);

          String patName = patternAnnotationRegexp(attribute);
          if (patName != null)
               params.put(REGEXP, AnnotationHelper.wrap(patName));

          return params;
     }

     @Nullable
     private String patternAnnotationRegexp(EntityAttribute attribute) {
          Constraint constraint = getConstraint(attribute);
          if (constraint instanceof PatternConstraint) {
               String regexp = ((PatternConstraint) constraint).getRegexp();
               // The expression is Java-escaped before wrapping, so \d+ becomes \\d+ and survives
               // inside the generated string literal. Blank expressions give null, so no regexp
               // key is added.
               return StringUtils.isBlank(regexp) ? null : StringEscapeUtils.escapeJava(regexp);
          } else
               return null;
     }

     @Override
     public List<String> knownAttributes(EntityAttribute attr) {
          // This relies on the inherited list accepting add, because regexp is appended to it in
          // place.
          List<String> atts = super.knownAttributes(attr);
          atts.add(REGEXP);
          return atts;
     }
}
