/*
 * Emits a @CurrencyValue annotation carrying the property's currency text on numeric properties.
 * Both isApplicable and getDefaultParams require a non-empty currency value. The property's type
 * must also be one of the four data types in CURRENCY_TYPES.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.telsaria.studio.backend.annotations.AnnotationGenerator;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.ModelEntity;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.StandardDataType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class CurrencyValueAnnotation extends AnnotationGenerator {

    public static final String CURRENCY_VALUE_NAME = "CurrencyValue";

    /**
     * Applicability uses contains on this set, so only these four data types qualify; a property
     * of any other type with a currency value gets no annotation.
     */
    public static final Set<DataType> CURRENCY_TYPES = Sets.newHashSet(
            StandardDataType.BigDecimal,
            StandardDataType.Double,
            StandardDataType.Integer,
            StandardDataType.Long
    );

    @Override
    public boolean isApplicable(ModelProperty property,
                                ModelEntity entity,
                                Project project) {
        return !Strings.isNullOrEmpty(property.getCurrencyValue())
                && CURRENCY_TYPES.contains(property.getType());
    }

    @Override
    public LinkedHashMap<String, String> getDefaultParams(ModelProperty property) {
        // Repeats the applicability check, so a call for a property without a currency value gets
        // the base defaults.
        if (!Strings.isNullOrEmpty(property.getCurrencyValue())) {
            LinkedHashMap<String, String> defaultParams = new LinkedHashMap<>();
            // The currency is wrapped in plain double quotes, so a value USD becomes
            // currency="USD".
            defaultParams.put("currency", "\"" + property.getCurrencyValue() + "\"");
            return defaultParams;
        }
        return super.getDefaultParams(property);
    }

    @Override
    public List<String> getParamNames(ModelProperty property) {
        // A new mutable list is returned on each call.
        return Lists.newArrayList("currency");
    }

    @Override
    public String getAnnotationName(ModelProperty property) {
        return CURRENCY_VALUE_NAME;
    }

    @Override
    public List<String> getImports(ModelProperty property) {
        return Lists.newArrayList("com.telsaria.cuba.core.entity.annotation.CurrencyValue");
    }
}
