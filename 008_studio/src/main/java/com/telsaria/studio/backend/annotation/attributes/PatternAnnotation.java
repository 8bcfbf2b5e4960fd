/*
 * Emits bean-validation Pattern with a regexp parameter taken from the attribute's RegexpFilter
 * constraint. The regexp is added after whatever parameters the message-constraint parent
 * supplies. The pattern is escaped for Java source before AnnotationHelper.wrap, and regexp is
 * appended to the parent's parameter order.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.common.model.Constraint;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.RegexpFilter;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class PatternAnnotation extends AbstractMessageConstraintAnnotation {

    public static final String REGEXP_KEY = "regexp";

    public static final String ANNOTATION_NAME = "Pattern";

    @Override
    public String getName(EntityAttribute attribute) {
        return ANNOTATION_NAME;
    }

    @Override
    public LinkedHashMap<String, String> createDefaultParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> paramMap = super.createDefaultParams(attribute);
        String value = getRegexpString(attribute);
        if (value != null) {
            paramMap.put(REGEXP_KEY, AnnotationHelper.wrap(value));
        }
        return paramMap;
    }


    @Nullable
    private String getRegexpString(EntityAttribute attribute) {
        Constraint constraint = findConstraint(attribute);
        // A missing constraint, or one of another type, gives null, so no regexp entry is added.
        if (constraint == null || !(constraint instanceof RegexpFilter)) {
            return null;
        }
        String regexp = ((RegexpFilter) constraint).getRegexp();

        // A blank pattern also gives null. escapeJava doubles backslashes and escapes quotes, so
        // \d+ is written as \\d+ and is the same pattern again once the generated Java string
        // literal is read.
        return (StringUtils.isBlank(regexp)) ?
                null : StringEscapeUtils.escapeJava(regexp);
    }

    @Override
    public List<String> getParamOrder(EntityAttribute attribute) {
        List<String> paramOrder = super.getParamOrder(attribute);
        // regexp goes last, after every key the parent orders.
        paramOrder.add(REGEXP_KEY);
        return paramOrder;
    }

    @Override
    public List<String> getClassNames(EntityAttribute attribute) {
        return Arrays.asList(
                "javax.validation.constraints.Pattern"
        );
    }
}
