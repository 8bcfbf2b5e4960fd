/*
 * Generates the NumberFormat annotation for currency-typed properties that set a number pattern, a
 * decimal separator or a grouping separator. isApplicable and getDefaultParams test the same three
 * fields, so an applicable property yields at least one default parameter.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.telsaria.studio.backend.annotations.AnnotationGenerator;
import com.telsaria.studio.common.model.ModelEntity;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class NumberFormatGenerator extends AnnotationGenerator {

    public final static String ANNOTATION_NAME = "NumberFormat";

    @Override
    public boolean isApplicable(ModelProperty property, ModelEntity entity, Project project) {
        // The type must be in CurrencyValueAnnotation.CURRENCY_TYPES, and then any one non-blank
        // field is enough.
        return CurrencyValueAnnotation.CURRENCY_TYPES.contains(property.getType())
                && (StringUtils.isNotBlank(property.getNumberFormat())
                    || StringUtils.isNotBlank(property.getDecimalSep())
                    || StringUtils.isNotBlank(property.getGroupSep()));
    }

    @Override
    public LinkedHashMap<String, String> getDefaultParams(ModelProperty property) {
        // Each non-blank field becomes a quoted parameter in a fixed order. The pattern #,##0.00
        // with decimal separator "," renders @NumberFormat(pattern = "#,##0.00", decimalSeparator
        // = ",").
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(property.getNumberFormat())) {
            params.put("pattern", "\"" + property.getNumberFormat() + "\"");
        }
        if (StringUtils.isNotBlank(property.getDecimalSep())) {
            params.put("decimalSeparator", "\"" + property.getDecimalSep() + "\"");
        }
        if (StringUtils.isNotBlank(property.getGroupSep())) {
            params.put("groupingSeparator", "\"" + property.getGroupSep() + "\"");
        }
        return params;
    }

    @Override
    public List<String> getParamNames(ModelProperty property) {
        // Lists the names in the same order that getDefaultParams builds them.
        return Arrays.asList("pattern", "decimalSeparator", "groupingSeparator");
    }

    @Override
    public String getAnnotationName(ModelProperty property) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getImports(ModelProperty property) {
        // Returns a single fixed import whatever the property is.
        return Collections.singletonList("com.telsaria.chile.core.annotations.NumberFormat");
    }
}
