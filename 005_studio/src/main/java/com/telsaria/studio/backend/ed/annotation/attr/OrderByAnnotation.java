/*
 * Adds an ordering annotation to a relation attribute that has a non-blank order-by text.
 * getParams delegates to orderByAnnotationValue, which trims the text and drops a default ordering
 * by id. Any other text is passed through AnnotationHelper.wrap as the single parameter.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class OrderByAnnotation extends Annotation {

    public static final String NAME = "OrderBy";
    
    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity, Project project) {
        // A blank value inserts nothing. getParams can still return an empty map for the id
        // ordering.
        return AbstractCardinalityAnnotation.insertCondition(attribute) && !StringUtils.isBlank(attribute.getOrderBy());
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute property) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        String orderByAnnotationValue = orderByAnnotationValue(property);
        if (orderByAnnotationValue != null) {
            params.put("defaultParamKey", orderByAnnotationValue);
        }
        return params;
    }

    @Nullable
    private String orderByAnnotationValue(EntityAttribute property) {
        // trimToEmpty turns null into an empty string, so the blank check below covers null
        // without a separate test.
        String orderByValue = StringUtils.trimToEmpty(property.getOrderBy());
        if (StringUtils.isBlank(orderByValue)) {
            return null;
        }
        // The text is split on runs of whitespace. For example, "  name   DESC " is trimmed to
        // "name   DESC" and yields two tokens, which is not an id ordering.
        String[] params = orderByValue.split("\\s+");
        // Only "id" or "id ASC" exactly are suppressed. The comparison is case-sensitive, so "id
        // asc" or "id DESC" still produce a parameter.
        if((params.length == 2 && params[0].equals("id") && params[1].equals("ASC")) ||
                (params.length == 1 && params[0].equals("id")) ) {
            return null;
        }
        // The trimmed original text is wrapped, not the split tokens, so inner spacing is kept as
        // the user typed it.
        return AnnotationHelper.wrap(orderByValue);
    }

    @Override
    public String getName(EntityAttribute property) {
        return NAME;
    }

    @Override
    public List<String> knownAttributes(EntityAttribute property) {
        return Arrays.asList("value", "defaultParamKey");
    }

    @Override
    public List<String> getImports(EntityAttribute property) {
        return Arrays.asList("javax.persistence.OrderBy");
    }
}
