/*
 * Emits the JPA OrderBy annotation for association attributes. The orderBy text is trimmed and
 * passed through AnnotationHelper.wrap as the single bare parameter. When the text only asks for
 * ascending order by id, no default parameter is added, so the annotation is written without it.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.backend.annotations.AnnotationMapper;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Applies to attributes with a cardinality and a non-blank orderBy text.
 */
public class OrderByAnnotation extends AnnotationMapper {

    public static final String ANNOTATION_NAME = "OrderBy";

    @Override
    public boolean isApplicable(EntityAttribute attribute, Entity entity, Project project) {
        return AbstractAssociationAnnotation.hasCardinality(attribute)
                && !StringUtils.isBlank(attribute.getOrderBy());
    }

    @Override
    public LinkedHashMap<String, String> createDefaultParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> paramMap = new LinkedHashMap<>();
        String strValue = getOrderByValue(attribute);
        if (strValue != null) {
            paramMap.put(DEFAULT_PARAM_KEY, strValue);
        }
        return paramMap;
    }


    @Nullable
    private String getOrderByValue(EntityAttribute attribute) {
        // Trimming comes first so the whitespace split cannot produce an empty leading element; "
        // id" still matches the id case.
        String orderBy = StringUtils.trimToEmpty(attribute.getOrderBy());
        if (StringUtils.isBlank(orderBy)) {
            return null;
        }
        // ordering by "id" ascending needs no explicit value
        String[] orderByElements = orderBy.split("\\s+");
        // The match is case-sensitive. "id", "id ASC" and "id   ASC" give null. "id asc" and "id
        // DESC" are wrapped and written out, just like "name DESC".
        if ( (orderByElements.length == 2 && orderByElements[0].equals("id") && orderByElements[1].equals("ASC"))
                || (orderByElements.length == 1 && orderByElements[0].equals("id"))) {
            return null;
        }

        return AnnotationHelper.wrap(orderBy);
    }

    @Override
    public List<String> getParamOrder(EntityAttribute attribute) {
        // value and the bare default key are both listed so either form is ordered first.
        return Arrays.asList("value", DEFAULT_PARAM_KEY);
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getClassNames(EntityAttribute attribute) {
        return Arrays.asList("javax.persistence.OrderBy");
    }
}
