/*
 * Builds a Pattern validation annotation whose regexp parameter comes from the attribute's
 * PatternConstraint. getParams starts from the constraint base class's parameters and adds regexp
 * only when a pattern constraint has non-blank text. knownAttributes registers the key so that it
 * is treated as recognised.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.backend.model.Constraint;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.PatternConstraint;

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
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> defaultParams = super.getParams(attribute);
        String regexp = patternAnnotationRegexp(attribute);
        if (regexp != null) {
            // The regexp is wrapped by AnnotationHelper only after patternAnnotationRegexp has
            // Java-escaped it.
            defaultParams.put(REGEXP, AnnotationHelper.wrap(regexp));
        }
        return defaultParams;
    }

    @Nullable
    private String patternAnnotationRegexp(EntityAttribute attribute) {
        Constraint constraint = getConstraint(attribute);
        if (constraint == null) {
            return null;
        }
        if (constraint instanceof PatternConstraint) {
            PatternConstraint patternConstraint = (PatternConstraint) constraint;
            String regexp = patternConstraint.getRegexp();
            // Escaping lets backslashes and quotes survive inside the generated string literal:
            // the regex \d+ becomes \\d+. Blank text, another constraint type or no constraint
            // return null, so no regexp is added.
            return StringUtils.isNotBlank(regexp) ? StringEscapeUtils.escapeJava(regexp) : null;
        }
        return null;
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        List<String> attributeNames = super.knownAttributes(attribute);
        attributeNames.add(REGEXP);
        return attributeNames;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Arrays.asList("javax.validation.constraints.Pattern");
    }
}
