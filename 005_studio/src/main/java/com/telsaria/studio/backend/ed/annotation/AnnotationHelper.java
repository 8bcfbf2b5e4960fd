/*
 * Static helpers that build annotation source text and supply the registry of attribute annotation
 * handlers. formatAnnotation produces "@Name" or "@Name(params)" text, and getAttrAnnotations
 * returns a freshly built map from annotation key to handler. The other helpers test BigDecimal
 * precision and scale, classify association or composition attributes and wrap strings in double
 * quotes. No state is kept between calls.
 */
package com.telsaria.studio.backend.ed.annotation;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.annotation.attr.AssociationOverridesAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.AttributeOverridesAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.CaseConversionAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.ColumnAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.CompositionAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.CurrencyValueAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.DecimalMaxAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.DecimalMinAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.DigitsAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.EmailAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.EmbeddedAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.EmbeddedIdAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.EmbeddedParametersAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.FutureAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.IdAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.JoinColumnAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.JoinColumnsAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.JoinTableAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.LengthAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.LobAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.LookupAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.ManyToManyAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.ManyToOneAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.MaxAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.MetaPropertyAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.MinAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.NotNullAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.NumberFormatAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.OnDeleteAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.OnDeleteInverseAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.OneToManyAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.OneToOneAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.OrderByAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.PastAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.PatternAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.PersistentAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.SizeAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.TemporalAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.TransientAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.VersionAnnotation;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnnotationHelper {

    /**
     * Returns true only when neither value is -1 and the pair is not precision 19 with scale 2.
     * For example, (10, 2) gives true, (19, 2) gives false and (10, -1) gives false.
     */
    public static boolean isInsertValueAnnotationForBigDecimal(int precision, int scale) {
        return !(precision == 19 && scale == 2) && scale != -1 && precision != -1;
    }

    public static String formatAnnotation(String annotation, String params) {
        if (Strings.isNullOrEmpty(params)) {
            return String.format("@%s", annotation);
        }
        return String.format("@%s(%s)", annotation, params);
    }

    public static String formatAnnotation(String annotation, Object... paramsNameValueNameValue) {
        if (paramsNameValueNameValue.length == 0) {
            return String.format("@%s", annotation);
        }
        StringBuilder params = new StringBuilder("");
        for (int i = 0; i < paramsNameValueNameValue.length; i += 2) {
            // A separator goes before every pair except the first.
            if (params.length() != 0) {
                params.append(", ");
            }
            params.append(paramsNameValueNameValue[i]).append(" = ")
                    .append(paramsNameValueNameValue[i + 1]);
        }
        return String.format("@%s(%s)", annotation, params);
    }

    /**
     * Builds a new map with new handler instances on each call, so callers may change it without
     * affecting other callers. LinkedHashMap keeps insertion order, so iteration visits handlers
     * in the order they are put here. Most keys are annotation simple names, while the four
     * relationship entries are keyed by the Cardinality values' presentable names.
     */
    public static Map<String, Annotation> getAttrAnnotations(Project project) {
        Map<String, Annotation> attrAnnotations = new LinkedHashMap<>();

        attrAnnotations.put("Column", new ColumnAnnotation());
        attrAnnotations.put("JoinColumn", new JoinColumnAnnotation());
        attrAnnotations.put("Lob", new LobAnnotation());

        // These keys come from getPresentableName rather than literals, so they follow whatever
        // text that method returns.
        attrAnnotations.put(EntityAttribute.Cardinality.ONE_TO_ONE.getPresentableName(), new OneToOneAnnotation());
        attrAnnotations.put(EntityAttribute.Cardinality.ONE_TO_MANY.getPresentableName(), new OneToManyAnnotation());
        attrAnnotations.put(EntityAttribute.Cardinality.MANY_TO_ONE.getPresentableName(), new ManyToOneAnnotation());
        attrAnnotations.put(EntityAttribute.Cardinality.MANY_TO_MANY.getPresentableName(), new ManyToManyAnnotation());
        attrAnnotations.put("OnDelete", new OnDeleteAnnotation());
        attrAnnotations.put("OnDeleteInverse", new OnDeleteInverseAnnotation());
        attrAnnotations.put("JoinTable", new JoinTableAnnotation());

        attrAnnotations.put("Composition", new CompositionAnnotation());

        attrAnnotations.put("OrderBy", new OrderByAnnotation());
        attrAnnotations.put("JoinColumns", new JoinColumnsAnnotation());

        attrAnnotations.put("AttributeOverrides", new AttributeOverridesAnnotation());
        attrAnnotations.put("AssociationOverrides", new AssociationOverridesAnnotation());

        attrAnnotations.put("EmbeddedParameters", new EmbeddedParametersAnnotation());
        attrAnnotations.put("Embedded", new EmbeddedAnnotation());
        attrAnnotations.put("EmbeddedId", new EmbeddedIdAnnotation());

        // MetaProperty is the only handler here that is built with the project.
        attrAnnotations.put("MetaProperty", new MetaPropertyAnnotation(project));

        attrAnnotations.put("Transient", new TransientAnnotation());
        attrAnnotations.put("Persistent", new PersistentAnnotation());

        attrAnnotations.put("NotNull", new NotNullAnnotation());
        attrAnnotations.put("Past", new PastAnnotation());
        attrAnnotations.put("Future", new FutureAnnotation());
        attrAnnotations.put("Min", new MinAnnotation());
        attrAnnotations.put("Max", new MaxAnnotation());
        attrAnnotations.put("DecimalMin", new DecimalMinAnnotation());
        attrAnnotations.put("DecimalMax", new DecimalMaxAnnotation());
        attrAnnotations.put("Size", new SizeAnnotation());
        attrAnnotations.put("Length", new LengthAnnotation());
        attrAnnotations.put("Pattern", new PatternAnnotation());
        attrAnnotations.put("Email", new EmailAnnotation());
        attrAnnotations.put("Digits", new DigitsAnnotation());
        attrAnnotations.put("Temporal", new TemporalAnnotation());
        attrAnnotations.put("Id", new IdAnnotation());
        attrAnnotations.put("Version", new VersionAnnotation());

        attrAnnotations.put("Lookup", new LookupAnnotation());
        attrAnnotations.put("CaseConversion", new CaseConversionAnnotation());
        attrAnnotations.put("CurrencyValue", new CurrencyValueAnnotation());
        attrAnnotations.put("NumberFormat", new NumberFormatAnnotation());

        return attrAnnotations;
    }

    /**
     * True only for ASSOCIATION or COMPOSITION mapping. Any other mapping type, including null,
     * gives false.
     */
    public static boolean isEntity(EntityAttribute attribute) {
        return attribute.getMappingType() == EntityAttribute.MappingType.ASSOCIATION
                || attribute.getMappingType() == EntityAttribute.MappingType.COMPOSITION;
    }

    /**
     * Wraps the text in double quotes, so name becomes "name". Characters inside are copied
     * unchanged, and a null argument produces the text null in quotes.
     */
    public static String wrap(String s) {
        return "\"" + s + "\"";
    }

}
