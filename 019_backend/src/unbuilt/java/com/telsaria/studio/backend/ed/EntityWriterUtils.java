/*
 * Builds Java or non-Java source text for entity annotations and a JSON design-support object from
 * an Entity model. createDdlGenerationAnnotationSource relies on
 * convertDdlGenerationUnmappedValues and emits only the parameters that differ from defaults. The
 * two index converters wrap the text that each Index produces in array tokens from the given
 * GenerationStrategy. getTypeFqn and processedDesignSupport read entity and attribute state
 * directly and share nothing.
 */
package com.telsaria.studio.backend.ed;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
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

    public static String createDdlGenerationAnnotationSource(
            Entity entity,
            Annotation.GenerationStrategy strategy
    ) {
        String source = "@com.telsaria.cuba.core.global.DdlGeneration(";

        // Tracks whether any parameter has been written, so that the ",\n" separator goes only
        // between parameters; with the default mode and no unmapped values the result is the bare
        // "@...DdlGeneration()".
        boolean nextParameter = false;
        // CREATE_AND_DROP is left implicit; any other mode, e.g. DISABLED, yields "value =
        // ...DbScriptGenerationMode.DISABLED".
        if (entity.getDbScriptGenerationMode() != Entity.DbScriptGenerationMode.CREATE_AND_DROP) {
            source += "value = com.telsaria.cuba.core.global.DdlGeneration.DbScriptGenerationMode." + entity.getDbScriptGenerationMode().toString();
            nextParameter = true;
        }

        String columns = convertDdlGenerationUnmappedValues(entity.getUnmappedColumns(), strategy);
        if (columns != null) {
            source += (nextParameter ? ",\n" : "") + "unmappedColumns = " + columns;
            nextParameter = true;
        }

        String constraints = convertDdlGenerationUnmappedValues(entity.getUnmappedConstraints(), strategy);
        if (constraints != null) {
            source += (nextParameter ? ",\n" : "") + "unmappedConstraints = " + constraints;
        }

        source += ")";

        return source;
    }

    @Nullable
    private static String convertDdlGenerationUnmappedValues(Set<String> values, Annotation.GenerationStrategy strategy) {
        // Returning null for an empty set tells the caller to omit the parameter entirely rather
        // than emit an empty array.
        if (values.isEmpty()) {
            return null;
        }
        // Each value is wrapped in double quotes as is and joined in the set's iteration order,
        // e.g. {a, b} gives start token + "\"a\", \"b\"" + end token.
        return StreamEx.of(values)
                .map(v -> "\"" + v + "\"")
                .joining(", ", strategy.getStartArrayToken(), strategy.getEndArrayToken());

    }


    public static String convertUniqueConstraint(List<Index> indexList, Annotation.GenerationStrategy strategy) {
        StringBuilder idx = new StringBuilder(strategy.getStartArrayToken() + "\n");
        for (Iterator<Index> iterator = indexList.iterator(); iterator.hasNext(); ) {
            Index index = iterator.next();
            // The attribute list is appended directly after the text from toAnnotation, and each
            // entry is then closed with the strategy's end token and ")".
            idx.append(index.toAnnotation(strategy));
            for (Iterator<String> attrIterator = index.getAttributes().iterator(); attrIterator.hasNext(); ) {
                String attribute = attrIterator.next();
                idx.append("\"")
                        .append(attribute.contains("\"") ? attribute : attribute.toUpperCase())
                        .append("\"");
                if (attrIterator.hasNext()) {
                    idx.append(", ");
                }
            }
            idx.append(strategy.getEndArrayToken()).append(")");
            if (iterator.hasNext()) {
                idx.append(",\n");
            }
        }
        // The outer array is closed with a literal brace or bracket chosen by strategy, not with
        // getEndArrayToken. An empty list still yields the start token, a newline and this
        // closing.
        if (strategy == Annotation.GenerationStrategy.JAVA) {
            idx.append("\n}");
        } else {
            idx.append("\n]");
        }
        return idx.toString();
    }

    public static String convertIndex(List<Index> indexList, Annotation.GenerationStrategy strategy) {
        StringBuilder idx = new StringBuilder(strategy.getStartArrayToken() + "\n");
        for (Iterator<Index> iterator = indexList.iterator(); iterator.hasNext(); ) {
            Index index = iterator.next();
            idx.append(index.toAnnotation(strategy));
            if (iterator.hasNext()) {
                idx.append(",\n");
            }
        }
        // An empty list gives the start token, two newlines and the end token.
        idx.append("\n").append(strategy.getEndArrayToken());
        return idx.toString();
    }

    public static String getTypeFqn(EntityAttribute attr) {
        // Only SQL-typed attributes with TIME or DATE map to java.sql classes; any other temporal
        // type falls through to the declared type's FQN.
        if (attr.isSqlType()) {
            if (attr.getTemporalType() == EntityAttribute.TemporalType.TIME) {
                return "java.sql.Time";
            } else if (attr.getTemporalType() == EntityAttribute.TemporalType.DATE) {
                return "java.sql.Date";
            }
        }
        return attr.getType().getFqn();
    }

    @Nullable
    public static JSONObject processedDesignSupport(Entity entity) {
        // Keys are added only when they differ from defaults, so an entity with none of these
        // settings yields an empty object.
        JSONObject designInfo = new JSONObject();
        if (entity.isDbView()) {
            designInfo.put("dbView", true);
        }
        // Disabling DDL generation is recorded only when a table name is set.
        if (entity.getDbScriptGenerationMode() == Entity.DbScriptGenerationMode.DISABLED &&
                StringUtil.isNotEmpty(entity.getTable())) {
            designInfo.put("generateDdl", false);
        }
        Set<String> unmappedColumns = entity.getUnmappedColumns();
        if (!unmappedColumns.isEmpty()) {
            JSONArray unmappedColumnArray = new JSONArray();
            // The array is put into the object before it is filled; the object holds a reference
            // to it, so the entries added next appear in the output.
            designInfo.put("unmappedColumns", unmappedColumnArray);
            unmappedColumns.forEach(unmappedColumnArray::put);
        }
        return designInfo;
    }
}
