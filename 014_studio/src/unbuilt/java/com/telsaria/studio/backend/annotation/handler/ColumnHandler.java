/*
 * Shared base for the column-style annotations. isColumn decides whether an attribute maps to a
 * plain column, and getAttributes builds the ordered parameter map that AnnotationHandler renders.
 * Subclasses supply only the applicability test, the name and the imports.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.backend.annotation.AnnotationUtils;
import com.telsaria.studio.common.model.DataType2;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityDescriptor;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class ColumnHandler extends AnnotationHandler {

    /**
     * Needs a non-blank column name, so a whitespace-only name is rejected here even though
     * getAttributes checks only for null or empty.
     */
    public static boolean isColumn(EntityAttribute a, EntityDescriptor ed) {
        return !a.isEmbedded() && !a.isTransient() && !EntityUtils.isNonPersistent(ed) &&
                StringUtils.isNotBlank(a.getColumn());
    }

    @Override
    public LinkedHashMap<String, String> getAttributes(EntityAttribute a) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();

        String columnName = a.getColumn();
        if (!Strings.isNullOrEmpty(columnName)) {
            params.put("name", AnnotationUtils.quote(columnName));
        }
        if (a.isMandatory() && !AnnotationUtils.isAssociation(a)) params.put("nullable", "false");
        if (a.isUnique()) params.put("unique", "true");
        // A length of null, empty or exactly "255" is omitted. Example: length "80" adds length =
        // 80, while "255" adds nothing.
        if (!Strings.isNullOrEmpty(a.getLength()) && !String.valueOf(255).equals(a.getLength())) {
            params.put("length", a.getLength());
        }
        // Precision and scale are added together or not at all, and only for BigDecimal. Example:
        // precision 10 and scale 4 give precision = 10, scale = 4.
        if (a.getType() == DataType2.BigDecimal && AnnotationUtils.isValidPrecisionScale(a.getPrecision(), a.getScale())) {
            params.put("precision", String.valueOf(a.getPrecision()));
            params.put("scale", String.valueOf(a.getScale()));
        }
        return params;
    }

    @Override
    public List<String> getAttributeNames() {
        return Arrays.asList(
                "name",
                "nullable",
                "unique",
                "length",
                "precision",
                "scale"
        );
    }
}
