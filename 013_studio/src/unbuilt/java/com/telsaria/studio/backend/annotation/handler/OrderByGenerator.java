/*
 * Supplies the JPA @OrderBy annotation for a persistent relation property with a non-empty
 * order-by text. The trimmed text is quoted and passed as the default parameter, unless it only
 * states ordering by id ascending, in which case no parameter is produced.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.backend.annotation.AnnotationUtils;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Generates a code for @OrderBy annotation
 */
public class OrderByGenerator extends AnnotationHandler {

    public static final String NAME = "OrderBy";

    @Override
    public boolean isApplicable(MetaPropertyInfo property, ClassMetadata classMetadata, Project project) {
        // A whitespace-only order-by passes this check; getDefaultParam then returns null, so the
        // annotation is emitted with no parameter.
        return BaseRelationHandler.isPersistentRelation(property) && !Strings.isNullOrEmpty(property.getOrderBy());
    }

    @Override
    public LinkedHashMap<String, String> getParams(MetaPropertyInfo property) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();

        String orderBy = getDefaultParam(property);
        if (orderBy != null) {
            params.put("defaultParamKey", orderBy);
        }

        return params;
    }

    @Nullable
    private String getDefaultParam(MetaPropertyInfo property) {
        String orderBy = StringUtils.trimToEmpty(property.getOrderBy());
        if (!StringUtils.isBlank(orderBy)) {
            // Splitting on whitespace runs means "id   ASC" also counts as the default; the
            // comparison is case sensitive, so "id asc" or "id DESC" are kept.
            String[] parts = orderBy.split("\\s+");
            if ((parts.length == 2 && parts[0].equals("id") && parts[1].equals("ASC")) ||
                    (parts.length == 1 && parts[0].equals("id"))) {
                // remove default values
                return null;
            }
            // The whole trimmed text is quoted, not the split parts: "name DESC" becomes the
            // quoted form of "name DESC".
            return AnnotationUtils.quote(orderBy);
        }
        return null;
    }

    @Override
    public List<String> getAttributeNames() {
        return Arrays.asList("value", "defaultParamKey");
    }

    @Override
    public String getName(MetaPropertyInfo property) {
        return NAME;
    }

    @Override
    public List<String> getImports(MetaPropertyInfo property) {
        return Arrays.asList("javax.persistence.OrderBy");
    }
}
