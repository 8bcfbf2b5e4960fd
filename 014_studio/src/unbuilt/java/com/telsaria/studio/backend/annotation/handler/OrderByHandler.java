/*
 * Emits the javax.persistence OrderBy annotation on relation attributes that have a non-empty
 * order-by expression. When the expression is just the default id ascending order, the annotation
 * gets no parameters.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.backend.annotation.AnnotationUtils;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class OrderByHandler extends AnnotationHandler {

    public static final String ORDER_BY_ANNOTATION = "OrderBy";

    @Override
    public boolean isApplicable(EntityAttribute attribute, EntityDescriptor entity, Project app) {
        // isNullOrEmpty lets a whitespace-only value through; buildOrderByParameter then trims it
        // and yields null, which leaves an empty parameter map.
        return RelationHandler.isRelation(attribute) && !Strings.isNullOrEmpty(attribute.getOrderBy());
    }

    @Override
    public LinkedHashMap<String, String> getAttributes(EntityAttribute attribute) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();

        String orderBy = buildOrderByParameter(attribute);
        if (orderBy != null) {
            result.put("defaultParamKey", orderBy);
        }

        return result;
    }

    @Nullable
    private String buildOrderByParameter(EntityAttribute attribute) {
        // trimToEmpty turns null into an empty string, so the blank check below covers both cases.
        String orderBy = StringUtils.trimToEmpty(attribute.getOrderBy());

        if (StringUtils.isBlank(orderBy))
            return null;

        // omit
        // @OrderBy('id ASC')
        // or
        // @OrderBy('id')
        String[] split = orderBy.split("\\s+");
        // Matching is case-sensitive and works on whitespace-separated words: id and id   ASC are
        // dropped, while id asc or id DESC are kept.
        if ((split.length == 2 && split[0].equals("id") && split[1].equals("ASC"))
                || (split.length == 1 && split[0].equals("id"))) {
            return null;
        }

        // Any expression that is kept passes through AnnotationUtils.quote before getAttributes
        // stores it under defaultParamKey.
        orderBy = AnnotationUtils.quote(orderBy);

        return orderBy;
    }

    @Override
    public List<String> getAttributeNames() {
        return Arrays.asList("value", "defaultParamKey");
    }

    @Override
    public String getAnnotationName(EntityAttribute attribute) {
        return ORDER_BY_ANNOTATION;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Arrays.asList("javax.persistence.OrderBy");
    }
}
