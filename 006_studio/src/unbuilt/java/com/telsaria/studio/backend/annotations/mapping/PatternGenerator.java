/*
 * Emits the Pattern constraint and adds a regexp parameter, taken from the property's
 * RegexpConstraint, to whatever parameters MessageConstraintBase supplies.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.telsaria.studio.backend.annotations.AnnotationUtils;
import com.telsaria.studio.common.model.Constraint;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.RegexpConstraint;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class PatternGenerator extends MessageConstraintBase {

    public final static String ANNOTATION_NAME = "Pattern";

    public final static String REGEXP_KEY = "regexp";

    @Override
    public String getAnnotationName(ModelProperty property) {
        return ANNOTATION_NAME;
    }

    @Override
    public LinkedHashMap<String, String> getDefaultParams(ModelProperty property) {
        // Starts from the superclass map and puts regexp last, so it follows any parameters the
        // superclass added.
        LinkedHashMap<String, String> params = super.getDefaultParams(property);
        String regexp = getRegexpValue(property);
        if (regexp != null) {
            params.put(REGEXP_KEY, AnnotationUtils.quote(regexp));
        }
        return params;
    }

    @Nullable
    private String getRegexpValue(ModelProperty property) {
        Constraint constraint = findConstraint(property);
        // A missing constraint, a constraint of another type, or a blank regexp yields null, and
        // no regexp parameter is added.
        if (constraint != null && constraint instanceof RegexpConstraint) {
            String regexp = ((RegexpConstraint) constraint).getRegexp();
            // escapeJava doubles backslashes and escapes quotes so the pattern survives as Java
            // source: \d+ becomes \\d+ before quote wraps it.
            return StringUtils.isBlank(regexp) ? null : StringEscapeUtils.escapeJava(regexp);
        }
        return null;
    }

    @Override
    public List<String> getParamNames(ModelProperty property) {
        // Appends to the list returned by the superclass, so that list must be mutable.
        List<String> names = super.getParamNames(property);
        names.add(REGEXP_KEY);
        return names;
    }

    @Override
    public List<String> getImports(ModelProperty property) {
        return Arrays.asList("javax.validation.constraints.Pattern");
    }
}
