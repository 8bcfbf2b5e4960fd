/*
 * Shared base for @Column and @JoinColumn. isColumnMapped decides whether a property has a column
 * at all, and getParams adds name, nullable, unique, length, precision and scale in that order,
 * which the base renderWithParams then prints.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.entity.EntityUtils2;
import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.backend.annotation.AnnotationUtils;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.MetaPropertyInfo;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class BaseColumnHandler extends AnnotationHandler {

    public static boolean isColumnMapped(MetaPropertyInfo property, ClassMetadata entity) {
        // A non-null but empty column still passes here; getParams then leaves out the name
        // parameter.
        return !property.isEmbedded() && !property.isTransient() && !EntityUtils2.isNotPersistent(entity) && property.getColumn() != null;
    }

    @Override
    public LinkedHashMap<String, String> getParams(MetaPropertyInfo property) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (!Strings.isNullOrEmpty(property.getColumn())) {
            params.put("name", AnnotationUtils.quote(property.getColumn()));
        }

        if (property.isMandatory() && !AnnotationUtils.isRelation(property)) {
            params.put("nullable", "false");
        }

        if (property.isUnique()) {
            params.put("unique", "true");
        }

        // A length of "255" is dropped as the default, while "100" yields length = 100, unquoted.
        if (!Strings.isNullOrEmpty(property.getLength()) && !String.valueOf(255).equals(property.getLength())) {
            params.put("length", property.getLength());
        }

        // Only BigDecimal properties get these values, both together, and only when
        // isValidPrecisionScale accepts them. (10, 4) gives precision = 10, scale = 4, while (19,
        // 2) emits neither.
        if (property.getType() == DataType.BigDecimal && AnnotationUtils.isValidPrecisionScale(property.getPrecision(), property.getScale())) {
            params.put("precision", String.valueOf(property.getPrecision()));
            params.put("scale", String.valueOf(property.getScale()));
        }

        return params;
    }

    @Override
    public List<String> getAttributeNames() {
        return Arrays.asList("name", "nullable", "unique", "length", "precision", "scale");
    }
}
