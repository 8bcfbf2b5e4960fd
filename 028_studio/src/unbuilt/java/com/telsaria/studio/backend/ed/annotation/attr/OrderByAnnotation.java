/*
 * Emits the JPA OrderBy annotation for an attribute that passes the shared cardinality check and
 * has non-blank order-by text. The text is trimmed, and an ordering by id ascending is left out of
 * the params. As a result, getParams can return an empty map even when isInsert is true.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class OrderByAnnotation extends Annotation {

    public static final String NAME = "OrderBy";

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity) {
        return AbstractCardinalityAnnotation.insertCondition(attribute)
                && !StringUtils.isBlank(attribute.getOrderBy());
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();

        String value = orderByAnnotationValue(attribute);

        if (value != null) {
            map.put("defaultParamKey", value);
        }

        return map;
    }

    @Nullable
    private String orderByAnnotationValue(EntityAttribute attribute) {
        // trimToEmpty turns null into an empty string, so the blank check below also covers a
        // missing order-by.
        String orderBy = StringUtils.trimToEmpty(attribute.getOrderBy());

        if (StringUtils.isBlank(orderBy)) {
            return null;
        }

        // plain ordering by id ascending needs no value
        String[] tokens = orderBy.split("\\s+");
        // Splitting on runs of whitespace makes "id  ASC" two tokens. The match is case-sensitive,
        // so "id asc" is not skipped and is wrapped like any other text.
        if ((tokens.length == 2 && tokens[0].equals("id") && tokens[1].equals("ASC"))
                || (tokens.length == 1 && tokens[0].equals("id"))) {
            return null;
        }

        // Any other text, such as "name DESC", is passed whole to AnnotationHelper.wrap.
        return AnnotationHelper.wrap(orderBy);
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        return Arrays.asList("value", "defaultParamKey");
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Collections.singletonList("javax.persistence.OrderBy");
    }
}
