/*
 * Produces the parameters shared by the JPA column-style annotations, writing each one only when
 * the attribute's value departs from the default, and lists them in a fixed order.
 * isColumnApplicable is the common gate for subclasses: the attribute must be neither embedded nor
 * transient, the owning entity must be persistent, and the column name must be non-blank.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.backend.annotations.AnnotationMapper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.JavaDatatype;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractColumnAnnotation extends AnnotationMapper {

    public static boolean isColumnApplicable(EntityAttribute attribute, Entity entity) {
        return !attribute.isEmbedded()
                && !attribute.isTransient()
                && !entity.isNonPersistent()
                && StringUtils.isNotBlank(attribute.getColumn());
    }

    @Override
    public LinkedHashMap<String, String> createDefaultParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        if (!Strings.isNullOrEmpty(attribute.getColumn())) {
            result.put("name", AnnotationHelper.wrap(attribute.getColumn()));
        }

        // nullable = false is skipped for entity references, as judged by
        // AnnotationHelper.isEntity, even when the attribute is mandatory.
        if (attribute.isMandatory() && !AnnotationHelper.isEntity(attribute)) {
            result.put("nullable", "false");
        }

        if (attribute.isUnique()) {
            result.put("unique", "true");
        }

        // length is dropped when it is empty or exactly "255". For example, "100" yields length =
        // 100 and "255" yields nothing; the comparison is on the text, so only that exact string
        // counts as the default.
        if (!Strings.isNullOrEmpty(attribute.getLength())
                && !String.valueOf(255).equals(attribute.getLength())) {
            result.put("length", attribute.getLength());
        }

        if (StringUtils.isNotBlank(attribute.getColumnDefinition())) {
            // escapeJava escapes quotes, backslashes and control characters so the definition
            // stays intact inside the generated string literal.
            result.put("columnDefinition", AnnotationHelper.wrap(StringEscapeUtils.escapeJava(attribute.getColumnDefinition())));
        }

        // precision and scale are added together, and only for BigDecimal attributes whose pair
        // the helper accepts.
        if (attribute.getType() == JavaDatatype.BigDecimal &&
                AnnotationHelper.isInsertValueAnnotationForBigDecimal(attribute.getPrecision(), attribute.getScale())) {
            result.put("precision", String.valueOf(attribute.getPrecision()));
            result.put("scale", String.valueOf(attribute.getScale()));
        }
        return result;
    }

    @Override
    public List<String> getParamOrder(EntityAttribute attribute) {
        // This order drives output regardless of insertion order; a key added to
        // createDefaultParams must also be listed here.
        return Arrays.asList("name", "nullable", "unique", "length", "precision", "scale", "columnDefinition");
    }

}
