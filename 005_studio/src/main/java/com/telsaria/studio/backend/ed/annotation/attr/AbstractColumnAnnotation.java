/*
 * Turns an attribute's column settings into column annotation parameters, writing each one only
 * when it adds something beyond the default. insertCondition decides eligibility from both the
 * attribute and its owning entity. Subclasses supply the name, the imports and any extra insert
 * rules.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractColumnAnnotation extends Annotation {

    /**
     * Requires a non-blank column name, and rules out embedded attributes, transient attributes
     * and attributes of non-persistent entities.
     */
    public static boolean insertCondition(EntityAttribute attribute, Entity entity) {
        return !attribute.isEmbedded()
                && !attribute.isTransient()
                && !entity.isNonPersistent()
                && StringUtils.isNotBlank(attribute.getColumn());
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (!Strings.isNullOrEmpty(attribute.getColumn())) {
            params.put("name", AnnotationHelper.wrap(attribute.getColumn()));
        }

        //nullable amd optional
        if (attribute.isMandatory() && !AnnotationHelper.isEntity(attribute)) {
            params.put("nullable", "false");
        }

        if (attribute.isUnique()) {
            params.put("unique", "true");
        }

        // 255 is the JPA default column length
        if (!Strings.isNullOrEmpty(attribute.getLength()) && !String.valueOf(255).equals(attribute.getLength())) {
            params.put("length", attribute.getLength());
        }

        if (StringUtils.isNotBlank(attribute.getColumnDefinition())) {
            // The definition is Java-escaped before wrapping, so quotes or backslashes in it stay
            // valid inside the generated string literal.
            params.put("columnDefinition", AnnotationHelper.wrap(StringEscapeUtils.escapeJava(attribute.getColumnDefinition())));
        }

        // Precision and scale are written only for BigDecimal attributes, always as a pair, and
        // only when AnnotationHelper.isInsertValueAnnotationForBigDecimal accepts the two values.
        if (attribute.getType() == Datatypes.BasicDatatype.BigDecimal) {
            if (AnnotationHelper.isInsertValueAnnotationForBigDecimal(attribute.getPrecision(), attribute.getScale())) {
                params.put("precision", String.valueOf(attribute.getPrecision()));
                params.put("scale", String.valueOf(attribute.getScale()));
            }
        }
        return params;
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        return Arrays.asList("name", "nullable", "unique", "length", "precision", "scale", "columnDefinition");
    }
}
