/*
 * Shared helpers for the annotation handlers: they format annotation text from a name and
 * parameters, decide when precision and scale are worth emitting, recognise relation properties,
 * quote values, and build the registry of handler instances. getHandlers creates new handler
 * objects on every call and returns them in a fixed insertion order, keyed mostly by the
 * annotation name each one renders. BaseColumnHandler, BaseRelationHandler and JoinColumnHandler
 * call isRelation, quote and isValidPrecisionScale while building their parameters.
 */
package com.telsaria.studio.backend.annotation;

import static java.lang.String.format;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.annotation.handler.AssociationOverridesHandler;
import com.telsaria.studio.backend.annotation.handler.AttributeOverridesHandler;
import com.telsaria.studio.backend.annotation.handler.ColumnHandler;
import com.telsaria.studio.backend.annotation.handler.CompositionHandler;
import com.telsaria.studio.backend.annotation.handler.EmbeddedHandler;
import com.telsaria.studio.backend.annotation.handler.EmbeddedIdHandler;
import com.telsaria.studio.backend.annotation.handler.IdHandler;
import com.telsaria.studio.backend.annotation.handler.JoinColumnHandler;
import com.telsaria.studio.backend.annotation.handler.JoinColumnsHandler;
import com.telsaria.studio.backend.annotation.handler.JoinTableHandler;
import com.telsaria.studio.backend.annotation.handler.LobHandler;
import com.telsaria.studio.backend.annotation.handler.ManyToManyHandler;
import com.telsaria.studio.backend.annotation.handler.ManyToOneHandler;
import com.telsaria.studio.backend.annotation.handler.MetaPropertyGenerator;
import com.telsaria.studio.backend.annotation.handler.OnDeleteGenerator;
import com.telsaria.studio.backend.annotation.handler.OnDeleteInverseGenerator;
import com.telsaria.studio.backend.annotation.handler.OneToManyGenerator;
import com.telsaria.studio.backend.annotation.handler.OneToOneGenerator;
import com.telsaria.studio.backend.annotation.handler.OrderByGenerator;
import com.telsaria.studio.backend.annotation.handler.PersistentGenerator;
import com.telsaria.studio.backend.annotation.handler.TemporalGenerator;
import com.telsaria.studio.backend.annotation.handler.TransientGenerator;
import com.telsaria.studio.backend.annotation.handler.VersionGenerator;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.PropertyKind;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnnotationUtils {

    /**
     * Checks that precision and scale are set and are not the default values
     */
    public static boolean isValidPrecisionScale(int precision, int scale) {
        // Returns false when either value is -1 or when the pair is exactly 19 and 2. So (19, 2),
        // (10, -1) and (-1, 2) are rejected, while (10, 4) and (19, 3) pass.
        return !(precision == 19 && scale == 2) && scale != -1 && precision != -1;
    }

    public static String formatAnnotation(String name, String params) {
        // Null and empty params both collapse to the bare form: formatAnnotation("Id", "") gives
        // @Id, and formatAnnotation("Column", "length = 50") gives @Column(length = 50).
        if (Strings.isNullOrEmpty(params)) {
            return format("@%s", name);
        } else {
            return format("@%s(%s)", name, params);
        }
    }

    public static String formatAnnotationPairs(String name, Object... pairs) {
        if (pairs.length == 0) {
            return format("@%s", name);
        }

        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < pairs.length; i += 2) {
            if (sb.length() != 0) {
                sb.append(", ");
            }
            sb.append(pairs[i]).append(" = ").append(pairs[i + 1]);
        }
        return format("@%s(%s)", name, sb);
    }

    public static Map<String, AnnotationHandler> getHandlers() {
        // LinkedHashMap keeps registration order, so callers iterating the map see the handlers in
        // the sequence below. If two keys were equal, the later put would replace the handler but
        // keep the earlier position.
        Map<String, AnnotationHandler> handlers = new LinkedHashMap<>();
        handlers.put(ColumnHandler.ANNOTATION_NAME, new ColumnHandler());
        handlers.put(JoinColumnHandler.ANNOTATION_NAME, new JoinColumnHandler());
        handlers.put(LobHandler.ANNOTATION_NAME, new LobHandler());
        handlers.put(Cardinality.ONE_TO_ONE.getPresentableName(), new OneToOneGenerator());
        handlers.put(Cardinality.ONE_TO_MANY.getPresentableName(), new OneToManyGenerator());
        handlers.put(Cardinality.MANY_TO_ONE.getPresentableName(), new ManyToOneHandler());
        handlers.put(Cardinality.MANY_TO_MANY.getPresentableName(), new ManyToManyHandler());
        handlers.put("OnDelete", new OnDeleteGenerator());
        handlers.put("OnDeleteInverse", new OnDeleteInverseGenerator());
        handlers.put(JoinTableHandler.ANNOTATION_NAME, new JoinTableHandler());
        handlers.put(CompositionHandler.ANNOTATION_NAME, new CompositionHandler());
        handlers.put("OrderBy", new OrderByGenerator());
        handlers.put(JoinColumnsHandler.ANNOTATION_NAME, new JoinColumnsHandler());
        handlers.put(AttributeOverridesHandler.ANNOTATION_NAME, new AttributeOverridesHandler());
        handlers.put(AssociationOverridesHandler.ANNOTATION_NAME2, new AssociationOverridesHandler());
        handlers.put(EmbeddedHandler.ANNOTATION_NAME, new EmbeddedHandler());
        handlers.put(EmbeddedIdHandler.ANNOTATION_NAME, new EmbeddedIdHandler());
        handlers.put("MetaProperty", new MetaPropertyGenerator());
        handlers.put("Transient", new TransientGenerator());
        handlers.put("Persistent", new PersistentGenerator());
        handlers.put("Temporal", new TemporalGenerator());
        handlers.put(IdHandler.ANNOTATION_NAME, new IdHandler());
        handlers.put("Version", new VersionGenerator());
        return handlers;
    }

    /**
     * Association and composition mappings both count; BaseColumnHandler uses this to leave out
     * nullable = false for relations.
     */
    public static boolean isRelation(MetaPropertyInfo property) {
        return property.getMappingType() == PropertyKind.ASSOCIATION
                || property.getMappingType() == PropertyKind.COMPOSITION;
    }

    public static String quote(String value) {
        // Puts double quotes around the value as given, with no escaping; a null value becomes the
        // quoted text null.
        return "\"" + value + "\"";
    }
}
