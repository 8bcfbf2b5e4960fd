/*
 * Adds a @NumberFormat annotation to numeric attributes that have a pattern, a decimal separator
 * or a grouping separator set. getParams emits one quoted string parameter for each non-blank
 * setting, always in the order pattern, decimalSeparator, groupingSeparator. knownAttributes lists
 * those same three names.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class NumberFormatAnnotation extends Annotation {
    public static final String NAME = "NumberFormat";
    public static final String FQN = "com.telsaria.chile.core.annotations." + NAME;

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity) {
        // Numeric means a type listed in CurrencyValueAnnotation.NUMERIC_DATATYPES. At least one
        // setting must also be non-blank, so getParams returns a non-empty map whenever isInsert
        // holds.
        return CurrencyValueAnnotation.NUMERIC_DATATYPES.contains(attribute.getType())
                && (StringUtils.isNotBlank(attribute.getNumberFormat())
                || StringUtils.isNotBlank(attribute.getDecimalSep())
                || StringUtils.isNotBlank(attribute.getGroupSep()));
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(attribute.getNumberFormat())) {
            // Each value is wrapped in double quotes with no escaping, so a pattern of #,##0.00
            // becomes "#,##0.00" and a value that itself contains a double quote passes through
            // unescaped.
            values.put("pattern", "\"" + attribute.getNumberFormat() + "\"");
        }
        if (StringUtils.isNotBlank(attribute.getDecimalSep())) {
            values.put("decimalSeparator", "\"" + attribute.getDecimalSep() + "\"");
        }
        if (StringUtils.isNotBlank(attribute.getGroupSep())) {
            values.put("groupingSeparator", "\"" + attribute.getGroupSep() + "\"");
        }
        return values;
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        return Arrays.asList("pattern", "decimalSeparator", "groupingSeparator");
    }

    @Override
    public String getFqn(EntityAttribute attribute) {
        return FQN;
    }
}
