/*
 * Static helpers for building annotation source text, plus a per-project registry that maps each
 * annotation name to its generator. The registry is built lazily and cached on the project, with
 * the PlatformVersion service as its dependency; the Email generator is built with a
 * platform-version flag. formatAnnotation renders text either from a preformatted parameter string
 * or from alternating name/value arguments.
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
import com.telsaria.studio.backend.ed.annotation.attr.SizeAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.TemporalAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.TransientAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.VersionAnnotation;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnnotationHelper {
    /**
     * Key under which CachedValuesManager stores the annotation registry for a project.
     */
    private static final Key<CachedValue<Map<String, Annotation>>> key = Key.create("com.telsaria.studio.backend.ed.annotation.AnnotationHelper.getAttrAnnotations");

    /**
     * True only when both values are known (neither is -1) and they differ from the 19/2 pair. For
     * example, (19, 2) gives false, (10, 2) gives true, (19, 3) gives true and (10, -1) gives
     * false.
     */
    public static boolean isInsertValueAnnotationForBigDecimal(int precision, int scale) {
        return !(precision == 19 && scale == 2) && scale != -1 && precision != -1;
    }

    public static String formatAnnotation(String annotationName, String params) {
        if (Strings.isNullOrEmpty(params))
            return String.format("@%s", annotationName);
        return String.format("@%s(%s)", annotationName, params);
    }

    public static String formatAnnotation(String annotationName, Object... params) {
        if (params.length == 0)
            return String.format("@%s", annotationName);
        StringBuilder formattedParams = new StringBuilder("");
        int i = 0;
        while (i < params.length) {
            if (formattedParams.length() != 0) formattedParams.append(", ");
            formattedParams.append(params[i]).append(" = ").append(params[i + 1]);
            i = i + 2;
        }
        return String.format("@%s(%s)", annotationName, formattedParams);
    }

    /**
     * Built on first request and cached on the project. The returned map is the cached instance
     * shared by all callers. LinkedHashMap keeps registration order for anyone iterating the
     * generators, and the cache records the PlatformVersion service instance as its dependency.
     */
    public static Map<String, Annotation> getAttrAnnotations(Project project) {
        return CachedValuesManager.getManager(project).getCachedValue(project, key, () -> {
            Map<String, Annotation> annotations = new LinkedHashMap<>();
            annotations.put("Column", new ColumnAnnotation());
            annotations.put("JoinColumn", new JoinColumnAnnotation());
            annotations.put("Lob", new LobAnnotation());
            // Relationship generators are keyed by the cardinality's presentable name rather than
            // a literal, so the lookup keys follow whatever that enum returns.
            annotations.put(EntityAttribute.Cardinality.ONE_TO_ONE.getPresentableName(), new OneToOneAnnotation());
            annotations.put(EntityAttribute.Cardinality.ONE_TO_MANY.getPresentableName(), new OneToManyAnnotation());
            annotations.put(EntityAttribute.Cardinality.MANY_TO_ONE.getPresentableName(), new ManyToOneAnnotation());
            annotations.put(EntityAttribute.Cardinality.MANY_TO_MANY.getPresentableName(), new ManyToManyAnnotation());
            annotations.put("OnDelete", new OnDeleteAnnotation());
            annotations.put("OnDeleteInverse", new OnDeleteInverseAnnotation());
            annotations.put("JoinTable", new JoinTableAnnotation());
            annotations.put("Composition", new CompositionAnnotation());
            annotations.put("OrderBy", new OrderByAnnotation());
            annotations.put("JoinColumns", new JoinColumnsAnnotation());
            annotations.put("AttributeOverrides", new AttributeOverridesAnnotation());
            annotations.put("AssociationOverrides", new AssociationOverridesAnnotation());
            annotations.put("EmbeddedParameters", new EmbeddedParametersAnnotation());
            annotations.put("Embedded", new EmbeddedAnnotation());
            annotations.put("EmbeddedId", new EmbeddedIdAnnotation());
            annotations.put("MetaProperty", new MetaPropertyAnnotation());
            annotations.put("Transient", new TransientAnnotation());
            annotations.put("NotNull", new NotNullAnnotation());
            annotations.put("Past", new PastAnnotation());
            annotations.put("Future", new FutureAnnotation());
            annotations.put("Min", new MinAnnotation());
            annotations.put("Max", new MaxAnnotation());
            annotations.put("DecimalMin", new DecimalMinAnnotation());
            annotations.put("DecimalMax", new DecimalMaxAnnotation());
            annotations.put("Size", new SizeAnnotation());
            annotations.put("Length", new LengthAnnotation());
            annotations.put("Pattern", new PatternAnnotation());
            annotations.put("Digits", new DigitsAnnotation());
            // The only generator given a constructor argument; its platform flag is read once,
            // when the registry is built.
            annotations.put("Email", new EmailAnnotation(PlatformVersion.platform_7_0_plus(project)));
            annotations.put("Temporal", new TemporalAnnotation());
            annotations.put("Id", new IdAnnotation());
            annotations.put("Version", new VersionAnnotation());
            annotations.put("Lookup", new LookupAnnotation());
            annotations.put("CaseConversion", new CaseConversionAnnotation());
            annotations.put("CurrencyValue", new CurrencyValueAnnotation());
            annotations.put("NumberFormat", new NumberFormatAnnotation());

            // Passing the PlatformVersion service as the dependency links the cached map, and so
            // the Email flag above, to that object.
            return CachedValueProvider.Result.create(annotations, PlatformVersion.getInstance(project));
        }, false);
    }

    /**
     * True for attributes whose mapping type is ASSOCIATION or COMPOSITION; any other mapping type
     * gives false.
     */
    public static boolean isEntity(EntityAttribute ea) {
        return ea.getMappingType() == EntityAttribute.MappingType.ASSOCIATION ||
                ea.getMappingType() == EntityAttribute.MappingType.COMPOSITION;
    }

    /**
     * Adds surrounding double quotes and copies the content unchanged, so wrap("abc") gives "abc"
     * with quotes and wrap(null) gives "null" with quotes.
     */
    public static String wrap(String str) {
        return "\"" + str + "\"";
    }
}
