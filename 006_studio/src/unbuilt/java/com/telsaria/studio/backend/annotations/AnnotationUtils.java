/*
 * Static helpers shared by the annotation generators: they format annotation text from a raw
 * argument string or from key/value pairs, quote strings, test a property's mapping type and build
 * the generator registry. createGenerators is where the generators are instantiated, and it
 * returns a fresh ordered map from key to generator on each call; only MetaPropertyGenerator
 * receives the Project. The formatting helpers do no escaping, so callers pass values already
 * written as Java source, quotes included.
 */
package com.telsaria.studio.backend.annotations;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.annotations.mapping.AssociationOverridesAnnotation;
import com.telsaria.studio.backend.annotations.mapping.AttributeOverridesAnnotation;
import com.telsaria.studio.backend.annotations.mapping.CaseConversionAnnotation;
import com.telsaria.studio.backend.annotations.mapping.ColumnAnnotation;
import com.telsaria.studio.backend.annotations.mapping.CompositionAnnotation;
import com.telsaria.studio.backend.annotations.mapping.CurrencyValueAnnotation;
import com.telsaria.studio.backend.annotations.mapping.DecimalMaxAnnotation;
import com.telsaria.studio.backend.annotations.mapping.DecimalMinAnnotation;
import com.telsaria.studio.backend.annotations.mapping.DigitsAnnotation;
import com.telsaria.studio.backend.annotations.mapping.EmailAnnotation;
import com.telsaria.studio.backend.annotations.mapping.EmbeddedAnnotation;
import com.telsaria.studio.backend.annotations.mapping.EmbeddedIdAnnotation;
import com.telsaria.studio.backend.entity.annotations.mapping.EmbeddedParametersGenerator;
import com.telsaria.studio.backend.entity.annotations.mapping.FutureGenerator;
import com.telsaria.studio.backend.entity.annotations.mapping.IdGenerator;
import com.telsaria.studio.backend.entity.annotations.mapping.JoinColumnGenerator;
import com.telsaria.studio.backend.entity.annotations.mapping.JoinColumnsGenerator;
import com.telsaria.studio.backend.entity.annotations.mapping.JoinTableGenerator;
import com.telsaria.studio.backend.entity.annotations.mapping.LengthGenerator;
import com.telsaria.studio.backend.entity.annotations.mapping.LobGenerator;
import com.telsaria.studio.backend.entity.annotations.mapping.LookupGenerator;
import com.telsaria.studio.backend.annotations.mapping.ManyToManyGenerator;
import com.telsaria.studio.backend.annotations.mapping.ManyToOneGenerator;
import com.telsaria.studio.backend.annotations.mapping.MaxGenerator;
import com.telsaria.studio.backend.annotations.mapping.MetaPropertyGenerator;
import com.telsaria.studio.backend.annotations.mapping.MinGenerator;
import com.telsaria.studio.backend.annotations.mapping.NotNullGenerator;
import com.telsaria.studio.backend.annotations.mapping.NumberFormatGenerator;
import com.telsaria.studio.backend.annotations.mapping.OnDeleteGenerator;
import com.telsaria.studio.backend.annotations.mapping.OnDeleteInverseGenerator;
import com.telsaria.studio.backend.annotations.mapping.OneToManyGenerator;
import com.telsaria.studio.backend.annotations.mapping.OneToOneGenerator;
import com.telsaria.studio.backend.annotations.mapping.OrderByGenerator;
import com.telsaria.studio.backend.annotations.mapping.PastGenerator;
import com.telsaria.studio.backend.annotations.mapping.PatternGenerator;
import com.telsaria.studio.backend.entity.annotations.mapping.PersistentAnnotation;
import com.telsaria.studio.backend.annotations.mapping.SizeAnnotation;
import com.telsaria.studio.backend.annotations.mapping.TemporalAnnotation;
import com.telsaria.studio.backend.annotations.mapping.TransientAnnotation;
import com.telsaria.studio.backend.annotations.mapping.VersionAnnotation;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.Project;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnnotationUtils {

    // -1 on either side, or the pair 19 / 2, is not a valid combination
    public static boolean isValidPair(int first, int second) {
        // Worked cases: (19, 3) and (5, 2) give true, (19, 2) gives false, and a -1 in either
        // argument gives false whatever the other value is.
        return (first != 19 || second != 2) && second != -1 && first != -1;
    }

    /**
     * @param args annotation arguments, passed as VALUE or KEY=VALUE
     * @param name annotation name
     * @return annotation in form @Name or @Name(VALUE)
     */
    public static String formatAnnotation(String name, String args) {
        // Both null and empty args give the bare @Name form. Whitespace-only args are not treated
        // as empty and are still wrapped in parentheses.
        if (Strings.isNullOrEmpty(args)) {
            return String.format("@%s", name);
        }
        return String.format("@%s(%s)", name, args);
    }

    /**
     * @param name annotation name, without '@'
     * @param args annotation argument list, passed in KEY, VALUE, KEY, VALUE, ... manner
     * @return annotation in form @Name or @Name(key1 = value1, key2 = value2)
     */
    public static String formatAnnotationArgs(String name, Object... args) {
        // With no varargs the bare @Name is returned. Otherwise args must alternate key and value
        // and have even length, because an odd count makes args[i + 1] read past the end and throw
        // ArrayIndexOutOfBoundsException.
        if (args.length == 0) {
            return String.format("@%s", name);
        }
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < args.length; i += 2) {
            if (sb.length() != 0)
                sb.append(", ");
            // Each element goes through StringBuilder.append(Object), so non-strings are written
            // with toString. formatAnnotationArgs("Size", "min", 1, "max", 5) gives @Size(min = 1,
            // max = 5).
            sb.append(args[i]).append(" = ").append(args[i + 1]);
        }
        return String.format("@%s(%s)", name, sb);
    }

    public static Map<String, AnnotationGenerator> createGenerators(Project project) {
        // LinkedHashMap keeps the insertion order used below, so anyone iterating the result sees
        // the generators in this sequence. A repeated key would replace the earlier generator but
        // keep the first position.
        Map<String, AnnotationGenerator> gs = new LinkedHashMap<>();
        gs.put("Column", new ColumnAnnotation());

        gs.put("JoinColumn", new JoinColumnGenerator());
        gs.put("Lob", new LobGenerator());
        // The four relation generators are keyed by the presentable names of Cardinality constants
        // rather than by literals, so their keys follow whatever those names return.
        gs.put(Cardinality.ONE_TO_ONE.getPresentableName(), new OneToOneGenerator());
        gs.put(Cardinality.ONE_TO_MANY.getPresentableName(), new OneToManyGenerator());
        gs.put(Cardinality.MANY_TO_ONE.getPresentableName(), new ManyToOneGenerator());
        gs.put(Cardinality.MANY_TO_MANY.getPresentableName(), new ManyToManyGenerator());

        // These keys reuse each generator's ANNOTATION_NAME constant, so each key equals the name
        // that class renders.
        gs.put(OnDeleteGenerator.ANNOTATION_NAME, new OnDeleteGenerator());
        gs.put(OnDeleteInverseGenerator.ANNOTATION_NAME, new OnDeleteInverseGenerator());
        gs.put("JoinTable", new JoinTableGenerator());
        gs.put("Composition", new CompositionAnnotation());
        gs.put("OrderBy", new OrderByGenerator());
        gs.put("JoinColumns", new JoinColumnsGenerator());
        gs.put("AttributeOverrides", new AttributeOverridesAnnotation());
        gs.put("AssociationOverrides", new AssociationOverridesAnnotation());
        gs.put("EmbeddedParameters", new EmbeddedParametersGenerator());
        gs.put("Embedded", new EmbeddedAnnotation());
        gs.put("EmbeddedId", new EmbeddedIdAnnotation());
        // This is the only generator built with the Project; MetaPropertyGenerator keeps it to
        // decide how a ClassType datatype is written.
        gs.put(MetaPropertyGenerator.ANNOTATION_NAME, new MetaPropertyGenerator(project));
        gs.put("Transient", new TransientAnnotation());
        gs.put("Persistent", new PersistentAnnotation());

        // The Min, Max, NotNull, Past and Pattern keys here are literals that match those classes'
        // ANNOTATION_NAME values.
        gs.put("NotNull", new NotNullGenerator());
        gs.put("Past", new PastGenerator());
        gs.put("Future", new FutureGenerator());
        gs.put("Min", new MinGenerator());
        gs.put("Max", new MaxGenerator());
        gs.put("DecimalMin", new DecimalMinAnnotation());
        gs.put("DecimalMax", new DecimalMaxAnnotation());
        gs.put("Size", new SizeAnnotation());
        gs.put("Length", new LengthGenerator());
        gs.put("Pattern", new PatternGenerator());
        gs.put("Email", new EmailAnnotation());
        gs.put("Digits", new DigitsAnnotation());

        gs.put("Temporal", new TemporalAnnotation());
        gs.put("Id", new IdGenerator());
        gs.put("Version", new VersionAnnotation());

        gs.put("Lookup", new LookupGenerator());

        gs.put("CaseConversion", new CaseConversionAnnotation());
        gs.put("CurrencyValue", new CurrencyValueAnnotation());
        // This key equals NumberFormatGenerator.ANNOTATION_NAME, and that generator applies only
        // to types in CurrencyValueAnnotation.CURRENCY_TYPES.
        gs.put("NumberFormat", new NumberFormatGenerator());
        return gs;
    }

    public static boolean isAssociation(ModelProperty p) {
        // Both ASSOCIATION and COMPOSITION count as associations. Any other MappingType, including
        // null, returns false, because comparing enum constants with == cannot throw on null.
        return p.getMappingType() == MappingType.ASSOCIATION || p.getMappingType() == MappingType.COMPOSITION;
    }

    public static String quote(String str) {
        // Only adds surrounding double quotes and escapes nothing, so quote("name DESC") yields
        // the Java literal "name DESC" with its quotes. PatternGenerator escapes its regexp before
        // calling this.
        return String.format("\"%s\"", str);
    }
}
