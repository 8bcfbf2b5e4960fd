/*
 * Emits the NumberFormat annotation for numeric attributes that carry a format pattern, a decimal
 * separator or a grouping separator. isInsert and getParams test the same three fields, so an
 * inserted annotation gets at least one param as long as the attribute is unchanged between the
 * two calls.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class NumberFormatAnnotation extends Annotation {

    public static final String NAME = "NumberFormat";

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity) {
        return CurrencyValueAnnotation.NUMERIC_DATATYPES.contains(attribute.getType())
                && (StringUtils.isNotBlank(attribute.getNumberFormat())
                || StringUtils.isNotBlank(attribute.getDecimalSep())
                || StringUtils.isNotBlank(attribute.getGroupSep()));
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        // Keys come out in a fixed order (pattern, decimalSeparator, groupingSeparator) because
        // LinkedHashMap keeps insertion order; blank fields are skipped.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(attribute.getNumberFormat())) {
            // The value is wrapped in double quotes as it is, so the pattern #,##0.00 becomes
            // "#,##0.00" in the param.
            map.put("pattern", "\"" + attribute.getNumberFormat() + "\"");
        }
        if (StringUtils.isNotBlank(attribute.getDecimalSep())) {
            map.put("decimalSeparator", "\"" + attribute.getDecimalSep() + "\"");
        }
        if (StringUtils.isNotBlank(attribute.getGroupSep())) {
            map.put("groupingSeparator", "\"" + attribute.getGroupSep() + "\"");
        }

        return map;
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        // Lists exactly the three keys that getParams can write.
        return Arrays.asList("pattern", "decimalSeparator", "groupingSeparator");
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Collections.singletonList("com.telsaria.chile.core.annotations.NumberFormat");
    }

}
