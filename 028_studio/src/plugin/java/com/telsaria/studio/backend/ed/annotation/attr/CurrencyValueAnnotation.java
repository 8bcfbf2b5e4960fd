/*
 * Writes @CurrencyValue with a currency param for numeric attributes that carry a non-empty
 * currency value. The insert test and getParams both check the currency value, and insertion also
 * requires a type in NUMERIC_DATATYPES.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class CurrencyValueAnnotation extends Annotation {

    public static final String NAME = "CurrencyValue";

    /**
     * Insertion is limited to these four basic datatypes; the attribute's type is matched with
     * Set.contains.
     */
    public static final Set<Datatype> NUMERIC_DATATYPES =
            Sets.newHashSet(Datatypes.BasicDatatype.BigDecimal, Datatypes.BasicDatatype.Double,
                    Datatypes.BasicDatatype.Integer, Datatypes.BasicDatatype.Long);

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity) {
        return (!Strings.isNullOrEmpty(attribute.getCurrencyValue()))
                && NUMERIC_DATATYPES.contains(attribute.getType());
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        if(!Strings.isNullOrEmpty(attribute.getCurrencyValue())) {
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            // The currency is placed between literal quotes as it is, without
            // AnnotationHelper.wrap. For example, "USD" gives currency = "USD".
            params.put("currency", "\"" + attribute.getCurrencyValue() + "\"");
            return params;
        } else {
            // Reached only for an empty or null currency, which isInsert already rules out.
            return super.getParams(attribute);
        }
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        // A mutable single-element list of the only param this annotation writes.
        return Lists.newArrayList("currency");
    }

    @Override
    public String getFqn(EntityAttribute attribute) {
        return "com.telsaria.cuba.core.entity.annotation.CurrencyValue";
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
