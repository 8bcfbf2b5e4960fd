/*
 * Provides static helpers for writing annotation text, plus a per-project registry of Annotation
 * instances keyed by name. getAttrAnnotations fills a LinkedHashMap in a fixed order and drops
 * entries that report no support for the project's platform version. It then caches the
 * unmodifiable result on the project under KEY, and recomputes it when the PlatformVersion
 * dependency changes. formatAnnotation builds text from an fqn and either a ready-made value or
 * key/value pairs. wrap quotes a string, and isEntity tells whether an attribute maps to another
 * entity by association or composition.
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
import com.telsaria.studio.backend.ed.annotation.attr.FutureOrPresentAnnotation;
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
import com.telsaria.studio.backend.ed.annotation.attr.NegativeAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.NegativeOrZeroAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.NotBlankAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.NotEmptyAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.NotNullAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.NumberFormatAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.OnDeleteAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.OnDeleteInverseAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.OneToManyAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.OneToOneAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.OrderByAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.PastAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.PastOrPresentAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.PatternAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.PositiveAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.PositiveOrZeroAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.SizeAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.TemporalAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.TransientAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.VersionAnnotation;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import one.util.streamex.EntryStream;

import static com.telsaria.studio.backend.model.EntityAttribute.Cardinality.MANY_TO_MANY;
import static com.telsaria.studio.backend.model.EntityAttribute.Cardinality.MANY_TO_ONE;
import static com.telsaria.studio.backend.model.EntityAttribute.Cardinality.ONE_TO_MANY;
import static com.telsaria.studio.backend.model.EntityAttribute.Cardinality.ONE_TO_ONE;
import static com.telsaria.studio.backend.model.EntityAttribute.MappingType.ASSOCIATION;
import static com.telsaria.studio.backend.model.EntityAttribute.MappingType.COMPOSITION;

public class AnnotationHelper {
    /**
     * Identifies the cached registry among the project's user data. Both getAttrAnnotations
     * overloads read it, so there is one registry per project.
     */
    private static final Key<CachedValue<Map<String, Annotation>>> KEY =
            Key.create("com.telsaria.studio.backend.ed.annotation.AnnotationHelper#getAttrAnnotations");

    /**
     * Returns true only when both precision and scale are known (neither is -1) and the pair is
     * not 19 and 2. Traces: (19, 2) gives false, (10, 2) gives true, (19, 4) gives true, and (12,
     * -1) gives false.
     */
    public static boolean isInsertValueAnnotationForBigDecimal(int precision, int scale) {
        return (precision != 19 || scale != 2) && scale != -1 && precision != -1;
    }

    public static String formatAnnotation(String fqn, String value) {
        if (Strings.isNullOrEmpty(value)) {
            return String.format("@%s", fqn);
        } else {
            return String.format("@%s(%s)", fqn, value);
        }
    }

    public static String formatAnnotation(String fqn, Object... pairs) {
        if (pairs.length == 0) {
            return String.format("@%s", fqn);
        }

        // The builder starts empty, so the separator check skips the first pair and places ", "
        // only between pairs.
        final StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < pairs.length; i += 2) {
            if (sb.length() != 0) {
                sb.append(", ");
            }
            sb.append(pairs[i]).append(" = ").append(pairs[i + 1]);
        }

        return String.format("@%s(%s)", fqn, sb);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Annotation> getAttrAnnotations(PsiElement context) {
        // Delegates through the element's project, so every element in one project shares the same
        // cached map.
        return getAttrAnnotations(context.getProject());
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Annotation> getAttrAnnotations(Project project) {
        // The project is the holder of the cached value under KEY. The trailing false means the
        // returned map itself is not tracked as a dependency; only the dependency given in the
        // Result counts.
        return CachedValuesManager
                .getManager(project)
                .getCachedValue(project, KEY, () -> {
                            // Insertion order is kept, so callers that iterate the map see
                            // annotations in the order they are put below. A repeated key would
                            // replace the earlier instance but keep its original position.
                            Map<String, Annotation> annotations = new LinkedHashMap<>();

                            // Attribute annotations
                            annotations.put("Column", new ColumnAnnotation());
                            annotations.put("JoinColumn", new JoinColumnAnnotation());
                            annotations.put("Lob", new LobAnnotation());
                            // The four relation annotations are keyed by their cardinality's
                            // presentable name. This lets a lookup by cardinality find the
                            // matching annotation.
                            annotations.put(ONE_TO_ONE.getPresentableName(), new OneToOneAnnotation());
                            annotations.put(ONE_TO_MANY.getPresentableName(), new OneToManyAnnotation());
                            annotations.put(MANY_TO_ONE.getPresentableName(), new ManyToOneAnnotation());
                            annotations.put(MANY_TO_MANY.getPresentableName(), new ManyToManyAnnotation());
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

                            // Meta Annotations ...
                            annotations.put("MetaProperty", new MetaPropertyAnnotation());

                            // Keys are literal simple names here. Further down, some entries use
                            // their class's NAME constant instead.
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
                            // The constructor receives whether this project is on platform 7.0 or
                            // later. Because the cache depends on PlatformVersion, a version
                            // change rebuilds the map with a fresh flag.
                            annotations.put("Email", new EmailAnnotation(PlatformVersion.platform_7_0_plus(project)));

                            // These six validation annotations and the two "OrPresent" temporal
                            // ones take their keys from their own NAME constants.
                            annotations.put(NotEmptyAnnotation.NAME, new NotEmptyAnnotation());
                            annotations.put(NotBlankAnnotation.NAME, new NotBlankAnnotation());
                            annotations.put(PositiveAnnotation.NAME, new PositiveAnnotation());
                            annotations.put(PositiveOrZeroAnnotation.NAME, new PositiveOrZeroAnnotation());
                            annotations.put(NegativeAnnotation.NAME, new NegativeAnnotation());
                            annotations.put(NegativeOrZeroAnnotation.NAME, new NegativeOrZeroAnnotation());

                            annotations.put(PastOrPresentAnnotation.NAME, new PastOrPresentAnnotation());
                            annotations.put(FutureOrPresentAnnotation.NAME, new FutureOrPresentAnnotation());

                            // Temporal is registered after the validation group, and iteration
                            // order follows this placement.
                            annotations.put("Temporal", new TemporalAnnotation());

                            // class attrs
                            annotations.put("Id", new IdAnnotation());
                            // Id and Version are registered as class-level attributes, next to
                            // Lookup.
                            annotations.put("Version", new VersionAnnotation());

                            annotations.put("Lookup", new LookupAnnotation());

                            // spr annotations
                            annotations.put("CaseConversion", new CaseConversionAnnotation());
                            // CaseConversion, CurrencyValue and NumberFormat are the last entries,
                            // so they come last when the map is iterated.
                            annotations.put("CurrencyValue", new CurrencyValueAnnotation());
                            annotations.put("NumberFormat", new NumberFormatAnnotation());

                            // Each instance is asked isSupportedByCurrentPlatformVersion. The base
                            // class answers true, so only subclasses that override it can drop
                            // out. toCustomMap(LinkedHashMap::new) keeps the registration order
                            // after filtering.
                            final Map<String, Annotation> collect = EntryStream.of(annotations)
                                    .filterValues(a -> a.isSupportedByCurrentPlatformVersion(project))
                                    .toCustomMap(LinkedHashMap::new);

                            // The map is wrapped as unmodifiable because the same cached instance
                            // is handed to every caller in the project. The PlatformVersion
                            // instance is the only dependency, so the cache is rebuilt only when
                            // it reports a change.
                            return CachedValueProvider.Result.create(
                                    Collections.unmodifiableMap(collect),
                                    PlatformVersion.getInstance(project)
                            );
                        },
                        false
                );
    }

    /**
     * Returns true for ASSOCIATION or COMPOSITION mapping types. Any other mapping type, including
     * null, gives false.
     */
    public static boolean isEntity(EntityAttribute attribute) {
        return attribute.getMappingType() == ASSOCIATION || attribute.getMappingType() == COMPOSITION;
    }

    /**
     * Surrounds the string with double quotes without escaping, so embedded quotes or backslashes
     * pass through unchanged. A null argument becomes "\"null\"".
     */
    public static String wrap(String str) {
        return "\"" + str + "\"";
    }
}
