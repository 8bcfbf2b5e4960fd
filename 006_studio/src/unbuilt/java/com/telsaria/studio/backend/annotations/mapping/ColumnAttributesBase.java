/*
 * Builds the column parameters shared by column-mapping annotations, and decides which properties
 * can map to a column at all. getDefaultParams adds entries in a fixed order, and adds each one
 * only when the model holds a value worth writing.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.annotations.AnnotationGenerator;
import com.telsaria.studio.backend.annotations.AnnotationUtils;
import com.telsaria.studio.common.model.ModelEntity;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.StandardDataType;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Superclass for annotations that map a property to a column
 */
public abstract class ColumnAttributesBase extends AnnotationGenerator {

    /**
     * All four checks must pass: the property is neither embedded nor transient, its entity is
     * persistent, and its column name is not blank.
     */
    public static boolean isColumnMappable(ModelProperty property, ModelEntity entity) {
        return !property.isEmbedded()
                && !property.isTransient()
                && !entity.isNonPersistent()
                && StringUtils.isNotBlank(property.getColumn());
    }

    @Override
    public LinkedHashMap<String, String> getDefaultParams(ModelProperty property) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();

        if (!Strings.isNullOrEmpty(property.getColumn())) {
            params.put("name", AnnotationUtils.quote(property.getColumn()));
        }
        // A mandatory property that AnnotationUtils treats as an association does not get
        // nullable=false here.
        if (property.isMandatory() && !AnnotationUtils.isAssociation(property)) {
            params.put("nullable", "false");
        }
        if (property.isUnique()) {
            params.put("unique", "true");
        }
        String propertyLength = property.getLength();
        // 255 is the default column length and is not written out
        if (!Strings.isNullOrEmpty(propertyLength) && !String.valueOf(255).equals(propertyLength)) {
            // A length of "100" becomes length=100, unquoted. An empty or "255" length adds no
            // key.
            params.put("length", propertyLength);
        }
        if (StringUtils.isNotBlank(property.getColumnDefinition())) {
            // The definition is wrapped in plain double quotes rather than passed through
            // AnnotationUtils.quote.
            params.put("columnDefinition", "\"" + property.getColumnDefinition() + "\"");
        }
        // Precision and scale are written only for BigDecimal, and only as a pair that isValidPair
        // accepts. Precision 19 with scale 2 yields precision=19 and scale=2, while a rejected
        // pair writes neither.
        if (property.getType() == StandardDataType.BigDecimal) {
            if (AnnotationUtils.isValidPair(property.getPrecision(), property.getScale())) {
                params.put("precision", String.valueOf(property.getPrecision()));
                params.put("scale", String.valueOf(property.getScale()));
            }
        }
        return params;
    }

    @Override
    public List<String> getParamNames(ModelProperty property) {
        // Lists every parameter name these annotations recognise. The order differs from insertion
        // in getDefaultParams, where columnDefinition comes before precision and scale.
        return Arrays.asList("name", "nullable", "unique", "length", "precision", "scale", "columnDefinition");
    }
}
