/*
 * Builds the Pattern constraint annotation by adding a regexp param, taken from the attribute's
 * PatternConstraint, to the params the parent class produces. The regexp is Java-escaped before
 * being passed to AnnotationHelper.wrap.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.backend.model.Constraint;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.PatternConstraint;

import java.util.Collections;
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
        LinkedHashMap<String, String> map = super.getParams(attribute);

        String value = patternAnnotationRegexp(attribute);
        // Null when the constraint is not a PatternConstraint or its regexp is blank; then the map
        // keeps only the parent's params.
        if (value != null) {
            map.put(REGEXP, AnnotationHelper.wrap(value));
        }

        return map;
    }

    @Nullable
    private String patternAnnotationRegexp(EntityAttribute attribute) {
        Constraint constraint = getConstraint(attribute);
        if (constraint instanceof PatternConstraint) {
            String regexp = ((PatternConstraint) constraint).getRegexp();
            // escapeJava doubles backslashes and escapes quotes, so the regexp \d+ is stored as
            // \\d+, ready for a Java string literal.
            return StringUtils.isBlank(regexp) ? null : StringEscapeUtils.escapeJava(regexp);
        }
        return null;
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        List<String> attrs = super.knownAttributes(attribute);
        // super.knownAttributes must return a modifiable list, since regexp is appended to it.
        attrs.add(REGEXP);
        return attrs;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Collections.singletonList("javax.validation.constraints.Pattern");
    }

}
