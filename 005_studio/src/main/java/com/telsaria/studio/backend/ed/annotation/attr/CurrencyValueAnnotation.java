/*
 * Adds a CurrencyValue annotation to numeric attributes that carry a currency value, writing that
 * value as the currency parameter. isInsert and getParams both test the value for null or empty,
 * and NUMERIC_DATATYPES limits insertion to four basic types.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class CurrencyValueAnnotation extends Annotation {

    public static final String NAME = "CurrencyValue";

    /**
     * Attributes whose datatype is not in this set are never annotated, even when a currency value
     * is set.
     */
    public static final Set<Datatype> NUMERIC_DATATYPES = Sets.newHashSet(
            Datatypes.BasicDatatype.BigDecimal,
            Datatypes.BasicDatatype.Double,
            Datatypes.BasicDatatype.Integer,
            Datatypes.BasicDatatype.Long
    );

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity, Project project) {
        return !Strings.isNullOrEmpty(attribute.getCurrencyValue())
                && NUMERIC_DATATYPES.contains(attribute.getType());
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        if (!Strings.isNullOrEmpty(attribute.getCurrencyValue())) {
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            // The value is enclosed in double-quote characters directly, without
            // AnnotationHelper.wrap or escaping, so USD becomes currency = "USD".
            params.put("currency", "\"" + attribute.getCurrencyValue() + "\"");
            return params;
        } else {
            // Reached only when the currency value is null or empty, which isInsert already
            // excludes.
            return super.getParams(attribute);
        }
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        return Lists.newArrayList("currency");
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Lists.newArrayList("com.telsaria.cuba.core.entity.annotation.CurrencyValue");
    }
}
