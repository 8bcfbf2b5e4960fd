/*
 * Decides whether a numeric attribute gets a number-format annotation, and builds that
 * annotation's parameters. isInsert requires a type from CurrencyValueAnnotation.NUMERIC_DATATYPES
 * and at least one non-blank value among the pattern, the decimal separator and the group
 * separator. getParams then emits only the non-blank values, each in double quotes.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class NumberFormatAnnotation extends Annotation {

    public static final String NAME = "NumberFormat";
    
    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity, Project project) {
        // The numeric type test comes first, so a non-numeric attribute never gets the annotation,
        // even with all three format fields filled in.
        return CurrencyValueAnnotation.NUMERIC_DATATYPES.contains(attribute.getType())
                && (StringUtils.isNotBlank(attribute.getNumberFormat()) || StringUtils.isNotBlank(attribute.getDecimalSep()) || StringUtils.isNotBlank(attribute.getGroupSep()));
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        // The LinkedHashMap keeps the order pattern, decimalSeparator, groupingSeparator. For
        // example, a pattern of #0.00 with only a decimal separator of "," yields two entries and
        // no groupingSeparator key.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(attribute.getNumberFormat())) {
            params.put("pattern", "\"" + attribute.getNumberFormat() + "\"");
        }
        if (StringUtils.isNotBlank(attribute.getDecimalSep())) {
            params.put("decimalSeparator", "\"" +  attribute.getDecimalSep() + "\"");
        }
        if (StringUtils.isNotBlank(attribute.getGroupSep())) {
            params.put("groupingSeparator", "\"" + attribute.getGroupSep() + "\"");
        }
        return params;
    }

    @Override
    public List<String> knownAttributes(EntityAttribute property) {
        return Arrays.asList("pattern", "decimalSeparator", "groupingSeparator");
    }

    @Override
    public String getName(EntityAttribute property) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute property) {
        return Collections.singletonList("com.telsaria.chile.core.annotations.NumberFormat");
    }
}
