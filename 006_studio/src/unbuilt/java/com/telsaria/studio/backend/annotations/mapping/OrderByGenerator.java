/*
 * Adds OrderBy to relation properties that have order-by text, and writes that text as a quoted
 * string unless it names only id in ascending order.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.annotations.AnnotationGenerator;
import com.telsaria.studio.backend.annotations.AnnotationUtils;
import com.telsaria.studio.common.model.ModelEntity;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class OrderByGenerator extends AnnotationGenerator {

    public final static String ANNOTATION_NAME = "OrderBy";

    @Override
    public boolean isApplicable(ModelProperty property, ModelEntity entity, Project project) {
        // A whitespace-only order-by passes this check, but getOrderByValue returns null for it.
        // No default parameter is then added, so @OrderBy renders bare unless stored parameters
        // add one.
        return RelationGenerator.isRelation(property) && !Strings.isNullOrEmpty(property.getOrderBy());
    }

    @Override
    public LinkedHashMap<String, String> getDefaultParams(ModelProperty property) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        String value = getOrderByValue(property);
        if (value != null) {
            params.put(DEFAULT_PARAM_KEY, value);
        }
        return params;
    }

    @Nullable
    private String getOrderByValue(ModelProperty property) {
        String orderBy = StringUtils.trimToEmpty(property.getOrderBy());
        if (StringUtils.isBlank(orderBy))
            return null;

        // Splitting on runs of whitespace ignores extra spaces, so "id" and "id   ASC" both give
        // null. "id asc" is kept because the comparison is case-sensitive, and "id DESC" is kept
        // too.
        String[] arr = orderBy.split("\\s+");
        if (arr.length == 2 && arr[0].equals("id") && arr[1].equals("ASC")
                || arr.length == 1 && arr[0].equals("id"))
            return null;

        // The trimmed text is quoted whole, so "name  DESC" keeps its inner spacing.
        return AnnotationUtils.quote(orderBy);
    }

    @Override
    public List<String> getParamNames(ModelProperty property) {
        return Arrays.asList("value", "defaultParamKey");
    }

    @Override
    public String getAnnotationName(ModelProperty property) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getImports(ModelProperty property) {
        return Arrays.asList("javax.persistence.OrderBy");
    }
}
