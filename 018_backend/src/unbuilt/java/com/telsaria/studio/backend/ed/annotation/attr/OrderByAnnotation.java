/*
 * Produces a JPA OrderBy annotation for attributes that pass the shared cardinality check and
 * carry non-blank orderBy text. getParams passes that text, trimmed and wrapped by
 * AnnotationHelper, as the only default parameter. It leaves the map empty when the ordering is
 * plainly by id ascending.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class OrderByAnnotation extends Annotation {

    public static final String NAME = "OrderBy";

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity) {
        // Added only when the attribute passes the shared cardinality check and has a non-blank
        // orderBy text.
        return AbstractCardinalityAnnotation.insertCondition(attribute) &&
                !StringUtils.isBlank(attribute.getOrderBy());
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> defaultParams = new LinkedHashMap<>();
        String annotationValue = orderByAnnotationValue(attribute);
        if (annotationValue != null) {
            defaultParams.put("defaultParamKey", annotationValue);
        }
        return defaultParams;
    }

    @Nullable
    private String orderByAnnotationValue(EntityAttribute attribute) {
        String trimmed = StringUtils.trimToEmpty(attribute.getOrderBy());
        if (StringUtils.isBlank(trimmed)) {
            return null;
        }

        // The trimmed text is split on runs of whitespace. "id" and "id ASC" return null, so the
        // annotation gets no parameter. Any other text, such as "name DESC" or "id asc" (the match
        // is case-sensitive), is kept whole.
        String[] split = trimmed.split("\\s+");
        if (split.length == 2) {
            if (split[0].equals("id") && split[1].equals("ASC")) {
                return null;
            }
        } else if (split.length == 1) {
            if (split[0].equals("id")) {
                return null;
            }
        }

        return AnnotationHelper.wrap(trimmed);
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        // Both keys count as known, though getParams only writes defaultParamKey.
        return Arrays.asList("value", "defaultParamKey");
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Arrays.asList(
                "javax.persistence.OrderBy"
        );
    }
}
