/*
 * Builds column-mapping params from an attribute's column settings. Each param is written only
 * when it differs from what omitting it would mean. The static insertCondition excludes embedded
 * attributes, transient attributes and entities marked non-persistent.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractColumnAnnotation extends Annotation {


    public static boolean insertCondition(EntityAttribute attribute, Entity entity) {
        return !attribute.isEmbedded() && !attribute.isTransient() && !entity.isNonPersistent();
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();

        if (!Strings.isNullOrEmpty(attribute.getColumn()))
            params.put("name", AnnotationHelper.wrap(attribute.getColumn()));
        // nullable=false is written only for a mandatory attribute that AnnotationHelper.isEntity
        // does not report as an entity reference.
        if (attribute.isMandatory() && !AnnotationHelper.isEntity(attribute))
            params.put("nullable", "false");
        if (attribute.isUnique())
            params.put("unique", "true");

        // The length "255" is skipped because it equals the JPA default column length. For
        // example, "100" yields length=100, while "255" or an empty length yields no param.
        if (!Strings.isNullOrEmpty(attribute.getLength()) && !String.valueOf(255).equals(attribute.getLength()))
            params.put("length", attribute.getLength());

        // The column definition is Java-escaped before it is wrapped, so quotes and backslashes
        // inside it stay valid in the generated source.
        if (StringUtils.isNotBlank(attribute.getColumnDefinition()))
            params.put("columnDefinition", AnnotationHelper.wrap(StringEscapeUtils.escapeJava(attribute.getColumnDefinition())));

        // precision and scale apply only to BigDecimal attributes. They are written together, or
        // not at all, depending on the helper's test of the pair.
        if (attribute.getType() == Datatypes.BasicDatatype.BigDecimal) {
            if (AnnotationHelper.isInsertValueAnnotationForBigDecimal(attribute.getPrecision(),
                    attribute.getScale())) {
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
