/*
 * Builds entity annotation source text for Java or Kotlin generation, plus a JSON design-support
 * object describing the entity. Every string builder chooses its array brackets through
 * startArrayToken and endArrayToken, keyed on GenerationStrategy. The methods are static and keep
 * no state between calls.
 */
package com.telsaria.studio.backend.ed;

import com.telsaria.studio.backend.ed.annotation.Annotation.GenerationStrategy;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Entity.DbScriptGenerationMode;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.TemporalType;
import com.telsaria.studio.backend.model.Index;
import com.intellij.openapi.util.text.StringUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityWriterUtils {

    public static String createDdlGenerationAnnotationSource(Entity entity, GenerationStrategy strategy) {
        String resultSource = "@com.telsaria.cuba.core.global.DdlGeneration(";
        boolean isPrevLine = false;
        // The value element is written only for modes other than CREATE_AND_DROP.
        if (entity.getDbScriptGenerationMode() != DbScriptGenerationMode.CREATE_AND_DROP) {
            resultSource += "value = com.telsaria.cuba.core.global.DdlGeneration.DbScriptGenerationMode." + entity.getDbScriptGenerationMode().toString() + "";
            isPrevLine = true;
        }

        String uc = convertDdlGenerationUnmappedValues(entity.getUnmappedColumns(), strategy);
        if (uc != null) {
            resultSource += (isPrevLine ? ",\n" : "") + "unmappedColumns = " + uc;
            isPrevLine = true;
        }

        // This is the last element, so isPrevLine needs no update here.
        uc = convertDdlGenerationUnmappedValues(entity.getUnmappedConstraints(), strategy);
        if (uc != null) {
            resultSource += (isPrevLine ? ",\n" : "") + "unmappedConstraints = " + uc;
        }

        return resultSource + ")";
    }

    @Nullable
    private static String convertDdlGenerationUnmappedValues(Set<String> unmappedValues,
                                                             GenerationStrategy strategy) {
        // Returning null makes the caller skip the whole element. Otherwise each value is quoted
        // and joined in the set's iteration order, e.g. {"A","B"} with Kotlin gives ["A", "B"].
        if (unmappedValues.isEmpty()) {
            return null;
        }
        return StreamEx.of(unmappedValues)
                .map(value -> "\"" + value + "\"")
                .joining(", ",
                        startArrayToken(strategy),
                        endArrayToken(strategy));
    }

    /**
     * Each constraint's toAnnotation text is followed directly by its quoted column list, the end
     * array token and ")". Constraints are separated by ",\n" and wrapped in an outer array. An
     * empty list yields "{\n\n}" for JAVA.
     */
    public static String convertUniqueConstraint(List<Index> uniqueConstraints, GenerationStrategy generationStrategy) {
        final StringBuilder sb = new StringBuilder(startArrayToken(generationStrategy) + "\n");
        for (Iterator<Index> it = uniqueConstraints.iterator(); it.hasNext(); ) {
            final Index constraint = it.next();
            sb.append(constraint.toAnnotation(generationStrategy));

            final Iterator<String> iterator = constraint.getAttributes().iterator();
            while (iterator.hasNext()) {
                final String columnName = iterator.next();
                // A column name that already contains a quote is kept as written; any other is
                // upper-cased, so name becomes "NAME".
                sb.append("\"")
                        .append(columnName.contains("\"") ? columnName : columnName.toUpperCase())
                        .append("\"");
                if (iterator.hasNext())
                    sb.append(", ");
            }

            sb.append(endArrayToken(generationStrategy)).append(")");
            if (it.hasNext())
                sb.append(",\n");
        }

        // Produces the same text as a newline followed by endArrayToken.
        if (generationStrategy == GenerationStrategy.JAVA)
            sb.append("\n}");
        else
            sb.append("\n]");

        return sb.toString();
    }

    /**
     * Unlike convertUniqueConstraint, each toAnnotation result is used as a complete element, with
     * nothing appended. An empty list gives "[\n\n]" for Kotlin.
     */
    public static String convertIndex(List<Index> constraints, GenerationStrategy generationStrategy) {
        final StringBuilder sb = new StringBuilder(startArrayToken(generationStrategy) + "\n");
        for (Iterator<Index> it = constraints.iterator(); it.hasNext(); ) {
            final Index constraint = it.next();
            sb.append(constraint.toAnnotation(generationStrategy));

            if (it.hasNext())
                sb.append(",\n");
        }

        sb.append("\n").append(endArrayToken(generationStrategy));

        return sb.toString();
    }

    /**
     * Only SQL-typed attributes with TIME or DATE temporal types map to java.sql classes. Every
     * other case, including SQL types with any other temporal type, falls back to the attribute
     * type's FQN.
     */
    public static String getTypeFqn(EntityAttribute attribute) {
        if (attribute.isSqlType()) {
            if (attribute.getTemporalType() == TemporalType.TIME) {
                return "java.sql.Time";
            } else if (attribute.getTemporalType() == TemporalType.DATE) {
                return "java.sql.Date";
            }
        }
        return attribute.getType().getFqn();
    }

    @Nullable
    public static JSONObject processedDesignSupport(Entity entity) {
        JSONObject designSupport = new JSONObject();
        // Keys are added only when their condition holds, so an entity with none of them yields an
        // empty object.
        if (entity.isDbView()) {
            designSupport.put("dbView", true);
        }
        DbScriptGenerationMode dbScriptGenerationMode = entity.getDbScriptGenerationMode();
        // generateDdl is written as false only when DDL generation is disabled and the entity also
        // has a non-empty table name.
        if (dbScriptGenerationMode == DbScriptGenerationMode.DISABLED
                && StringUtil.isNotEmpty(entity.getTable())) {
            designSupport.put("generateDdl", false);
        }

        Set<String> unmappedColumns = entity.getUnmappedColumns();
        if (!unmappedColumns.isEmpty()) {
            JSONArray array = new JSONArray();
            designSupport.put("unmappedColumns", array);
            unmappedColumns.forEach(array::put);
        }

        return designSupport;
    }

    /**
     * The token that opens an array in an annotation: "{" in Java, "[" in Kotlin (the built
     * GenerationStrategy carries no tokens of its own).
     */
    private static String startArrayToken(GenerationStrategy strategy) {
        return strategy == GenerationStrategy.JAVA ? "{" : "[";
    }

    /**
     * Mirror of startArrayToken: "}" for JAVA, "]" otherwise.
     */
    private static String endArrayToken(GenerationStrategy strategy) {
        return strategy == GenerationStrategy.JAVA ? "}" : "]";
    }
}
