/*
 * Static helpers around attribute annotations: a registry of AnnotationMapper instances keyed by
 * annotation name, two string formatters for annotation text, a check on mapping/column value
 * pairs, an association test and a quoting helper. createMappings builds new mapper instances on
 * each call, so callers do not share mapper objects. The formatters produce the same @Name or
 * @Name(params) shape as AnnotationMapper.toAnnotation. They take either prebuilt parameter text
 * or raw key/value pairs, never a bare default key.
 */
package com.telsaria.studio.backend.annotations;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.annotation.attributes.AssociationOverridesAnnotation;
import com.telsaria.studio.backend.annotation.attributes.AttributeOverridesAnnotation;
import com.telsaria.studio.backend.annotation.attributes.ColumnAnnotation;
import com.telsaria.studio.backend.annotation.attributes.CompositionAnnotation;
import com.telsaria.studio.backend.annotation.attributes.DecimalMaxAnnotation;
import com.telsaria.studio.backend.annotation.attributes.DecimalMinAnnotation;
import com.telsaria.studio.backend.annotation.attributes.DigitsAnnotation;
import com.telsaria.studio.backend.annotation.attributes.EmailAnnotation;
import com.telsaria.studio.backend.annotation.attributes.EmbeddedAnnotation;
import com.telsaria.studio.backend.annotation.attributes.EmbeddedIdAnnotation;
import com.telsaria.studio.backend.annotation.attributes.EmbeddedParametersAnnotation;
import com.telsaria.studio.backend.annotation.attributes.FutureAnnotation;
import com.telsaria.studio.backend.annotation.attributes.IdAnnotation;
import com.telsaria.studio.backend.annotation.attributes.JoinColumnAnnotation;
import com.telsaria.studio.backend.annotation.attributes.JoinColumnsAnnotation;
import com.telsaria.studio.backend.annotation.attributes.JoinTableAnnotation;
import com.telsaria.studio.backend.annotation.attributes.LengthAnnotation;
import com.telsaria.studio.backend.annotation.attributes.LobAnnotation;
import com.telsaria.studio.backend.annotation.attributes.LookupAnnotation;
import com.telsaria.studio.backend.annotation.attributes.ManyToManyAnnotation;
import com.telsaria.studio.backend.annotation.attributes.ManyToOneAnnotation;
import com.telsaria.studio.backend.annotation.attributes.MaxAnnotation;
import com.telsaria.studio.backend.annotation.attributes.MetaPropertyAnnotation;
import com.telsaria.studio.backend.annotation.attributes.MinAnnotation;
import com.telsaria.studio.backend.annotation.attributes.NotNullAnnotation;
import com.telsaria.studio.backend.annotation.attributes.OneToManyAnnotation;
import com.telsaria.studio.backend.annotation.attributes.OneToOneAnnotation;
import com.telsaria.studio.backend.annotation.attributes.OnDeleteAnnotation;
import com.telsaria.studio.backend.annotation.attributes.OnDeleteInverseAnnotation;
import com.telsaria.studio.backend.annotation.attributes.OrderByAnnotation;
import com.telsaria.studio.backend.annotation.attributes.PastAnnotation;
import com.telsaria.studio.backend.annotation.attributes.PatternAnnotation;
import com.telsaria.studio.backend.annotation.attributes.PersistentAnnotation;
import com.telsaria.studio.backend.annotation.attributes.SizeAnnotation;
import com.telsaria.studio.backend.annotation.attributes.TemporalAnnotation;
import com.telsaria.studio.backend.annotation.attributes.TransientAnnotation;
import com.telsaria.studio.backend.annotation.attributes.VersionAnnotation;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.MappingType;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnnotationUtils {

    // the 19/2 pair and unset (-1) values are not a valid combination
    public static boolean isValidCombination(int mappingValue, int columnValue) {
        // The pair is checked first, then that neither side is -1. (19, 2) gives false, and so
        // does any pair containing -1. (19, 3) and (2, 19) give true.
        return !(mappingValue == 19 && columnValue == 2)
                && columnValue != -1 && mappingValue != -1;
    }

    public static String formatAnnotation(String name, String paramsString) {
        // Null or empty parameter text gives the bare form: formatAnnotation("Lob", "") yields
        // "@Lob". Any other text is inserted unchanged between the parentheses.
        if (Strings.isNullOrEmpty(paramsString))
            return String.format("@%s", name);
        else
            return String.format("@%s(%s)", name, paramsString);
    }

    public static String formatAnnotation(String name, Object... paramsKeyValue) {
        if (paramsKeyValue.length == 0) {
            return String.format("@%s", name);
        } else {
            StringBuilder sb = new StringBuilder("");
            // Arguments are read as key, value pairs, stepping by two, so an odd count throws
            // ArrayIndexOutOfBoundsException at the last key. ("Column", "name", "\"N\"",
            // "length", 10) yields @Column(name = "N", length = 10), with values appended through
            // String.valueOf.
            for (int i = 0; i < paramsKeyValue.length; i += 2) {
                if (sb.length() != 0)
                    sb.append(", ");
                sb.append(paramsKeyValue[i]).append(" = ").append(paramsKeyValue[i + 1]);
            }
            return String.format("@%s(%s)", name, sb);
        }
    }


    public static Map<String, AnnotationMapper> createMappings() {
        // LinkedHashMap keeps insertion order, so iterating the registry visits mappers in the
        // order written below. Re-using a key would replace the earlier mapper while keeping its
        // original position.
        Map<String, AnnotationMapper> map = new LinkedHashMap<>();

        map.put("Column", new ColumnAnnotation());
        map.put("JoinColumn", new JoinColumnAnnotation());
        map.put("Lob", new LobAnnotation());
        // The four cardinality keys come from getPresentableName rather than literals, so these
        // entries are keyed by whatever names that enum reports.
        map.put(Cardinality.ONE_TO_ONE.getPresentableName(), new OneToOneAnnotation());
        map.put(Cardinality.ONE_TO_MANY.getPresentableName(), new OneToManyAnnotation());
        map.put(Cardinality.MANY_TO_ONE.getPresentableName(), new ManyToOneAnnotation());
        map.put(Cardinality.MANY_TO_MANY.getPresentableName(), new ManyToManyAnnotation());
        map.put("OnDelete", new OnDeleteAnnotation());
        map.put("OnDeleteInverse", new OnDeleteInverseAnnotation());
        map.put("JoinTable", new JoinTableAnnotation());
        map.put("Composition", new CompositionAnnotation());
        map.put("OrderBy", new OrderByAnnotation());
        map.put("JoinColumns", new JoinColumnsAnnotation());
        map.put("AttributeOverrides", new AttributeOverridesAnnotation());
        map.put("AssociationOverrides", new AssociationOverridesAnnotation());
        map.put("EmbeddedParameters", new EmbeddedParametersAnnotation());
        map.put("Embedded", new EmbeddedAnnotation());
        map.put("EmbeddedId", new EmbeddedIdAnnotation());
        map.put("MetaProperty", new MetaPropertyAnnotation());
        map.put("Transient", new TransientAnnotation());
        map.put("Persistent", new PersistentAnnotation());
        map.put("NotNull", new NotNullAnnotation());
        map.put("Past", new PastAnnotation());
        map.put("Future", new FutureAnnotation());
        map.put("Min", new MinAnnotation());
        map.put("Max", new MaxAnnotation());
        map.put("DecimalMin", new DecimalMinAnnotation());
        map.put("DecimalMax", new DecimalMaxAnnotation());
        map.put("Size", new SizeAnnotation());
        map.put("Length", new LengthAnnotation());
        map.put("Pattern", new PatternAnnotation());
        map.put("Email", new EmailAnnotation());
        map.put("Digits", new DigitsAnnotation());
        map.put("Temporal", new TemporalAnnotation());
        map.put("Id", new IdAnnotation());
        map.put("Version", new VersionAnnotation());
        map.put("Lookup", new LookupAnnotation());

        return map;
    }

    public static boolean isAssociation(EntityAttribute attribute) {
        // Both the ASSOCIATION and COMPOSITION mapping types count. Any other mapping type, null
        // included, gives false.
        return attribute.getMappingType() == MappingType.ASSOCIATION || attribute.getMappingType() == MappingType.COMPOSITION;
    }

    public static String quote(String text){
        // No escaping is done: embedded quotes pass through unchanged, and a null text becomes
        // "null" in quotes through string concatenation.
        return "\"" + text + "\"";
    }
}
