/*
 * Builds a regular-expression constraint annotation on top of AbstractConstraintAnnotation. The
 * inherited parameters and known attributes are extended with a regexp entry. That entry is taken
 * from the attribute's constraint only when the constraint is a PatternConstraint.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.common.model.Constraint;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.PatternConstraint;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class PatternAnnotation extends AbstractConstraintAnnotation {

    public static final String NAME = "Pattern";
    public static final String REGEXP = "regexp";
    
    @Override
    public String getName(EntityAttribute property) {
        return NAME;
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute property) {
        // The inherited parameters are built first, and the regexp entry is added after them, so
        // it comes last in the map's order.
        LinkedHashMap<String, String> params = super.getParams(property);
        String annotationRegexp = patternAnnotationRegexp(property);
        if (annotationRegexp != null) {
            params.put(REGEXP, annotationRegexp);
        }
        return params;
    }

    @Nullable
    private String patternAnnotationRegexp(EntityAttribute property) {
        Constraint c = getConstraint(property);
        if (c instanceof PatternConstraint) {
            String regexp = ((PatternConstraint) c).getRegexp();
            // A regexp that is not editable is returned as it stands: it is neither escaped nor
            // wrapped, and the blank test below does not apply to it.
            if (!c.isEditableProperty(REGEXP)) {
                return regexp;
            }
            // escapeJava doubles each backslash, so \d+ becomes \\d+ before wrapping. A blank
            // editable regexp returns null, which leaves out the regexp key.
            return StringUtils.isBlank(regexp) ? null : AnnotationHelper.wrap(StringEscapeUtils.escapeJava(regexp));
        }
        return null;
    }

    @Override
    public List<String> knownAttributes(EntityAttribute property) {
        List<String> knownAttributes = super.knownAttributes(property);
        // The list returned by the superclass is appended to in place rather than copied.
        knownAttributes.add(REGEXP);
        return knownAttributes;
    }

    @Override
    public List<String> getImports(EntityAttribute property) {
        return Arrays.asList("javax.validation.constraints.Pattern");
    }
}
