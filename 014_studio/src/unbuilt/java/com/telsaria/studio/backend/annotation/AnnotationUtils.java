/*
 * Shared helpers for the annotation handlers: filtering of precision and scale, plain annotation
 * formatting, string quoting, the association test, and the registry that builds one instance of
 * each handler keyed by name. createHandlers returns a fresh LinkedHashMap on each call. Callers
 * iterating it see handlers in registration order, and changing that map does not affect other
 * callers.
 */
package com.telsaria.studio.backend.annotation;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.annotation.handler.AssociationOverridesHandler;
import com.telsaria.studio.backend.annotation.handler.AttributeOverridesHandler;
import com.telsaria.studio.backend.annotation.handler.ColumnAnnotationHandler;
import com.telsaria.studio.backend.annotation.handler.CompositionHandler;
import com.telsaria.studio.backend.annotation.handler.EmbeddedHandler;
import com.telsaria.studio.backend.annotation.handler.EmbeddedIdHandler;
import com.telsaria.studio.backend.annotation.handler.IdHandler;
import com.telsaria.studio.backend.annotation.handler.JoinColumnHandler;
import com.telsaria.studio.backend.annotation.handler.JoinColumnsHandler;
import com.telsaria.studio.backend.annotation.handler.JoinTableHandler;
import com.telsaria.studio.backend.annotation.handler.LobHandler;
import com.telsaria.studio.backend.annotation.handler.LookupHandler;
import com.telsaria.studio.backend.annotation.handler.ManyToManyHandler;
import com.telsaria.studio.backend.annotation.handler.ManyToOneHandler;
import com.telsaria.studio.backend.annotation.handler.MetaPropertyHandler;
import com.telsaria.studio.backend.annotation.handler.OneToManyHandler;
import com.telsaria.studio.backend.annotation.handler.OneToOneHandler;
import com.telsaria.studio.backend.annotation.handler.OnDeleteHandler;
import com.telsaria.studio.backend.annotation.handler.OnDeleteInverseHandler;
import com.telsaria.studio.backend.annotation.handler.OrderByHandler;
import com.telsaria.studio.backend.annotation.handler.PersistentHandler;
import com.telsaria.studio.backend.annotation.handler.TemporalHandler;
import com.telsaria.studio.backend.annotation.handler.TransientHandler;
import com.telsaria.studio.backend.annotation.handler.VersionHandler;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.MappingType;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnnotationUtils {

    /**
     * Returns false when either value is -1, or when the pair is exactly precision 19 and scale 2.
     * ColumnHandler then omits both precision and scale. Example: (10, 2) passes, while (19, 2)
     * and (10, -1) do not.
     */
    public static boolean isValidPrecisionScale(int precision, int scale) {
        if (precision == 19 && scale == 2)
            return false;
        if (scale == -1 || precision == -1)
            return false;
        return true;
    }

	public static String formatAnnotation(String annotationName, String params) {
        if (Strings.isNullOrEmpty(params))
            return String.format("@%s", annotationName);
		return String.format("@%s(%s)", annotationName, params);
	}

	public static String formatAnnotationArgs(String annotationName, Object ... args) {
        if (args.length == 0)
            return String.format("@%s", annotationName);

        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < args.length; i+=2) {
            if (sb.length() != 0)
                sb.append(", ");
            sb.append(args[i]).append(" = ").append(args[i + 1]);
        }
        return String.format("@%s(%s)", annotationName, sb);
	}

    /**
     * Each call builds new handler instances. The relation handlers are keyed by the cardinality's
     * presentable name, which matches the name RelationHandler.getAnnotationName returns.
     * AssociationOverridesHandler is keyed by ANNOTATION_NAME2 because its inherited
     * ANNOTATION_NAME is "AttributeOverrides", and put would replace the AttributeOverridesHandler
     * entry under that key.
     */
    public static Map<String, AnnotationHandler> createHandlers() {
        Map<String, AnnotationHandler> handlers = new LinkedHashMap<>();
        handlers.put(ColumnAnnotationHandler.ANNOTATION_NAME, new ColumnAnnotationHandler());
        handlers.put(JoinColumnHandler.ANNOTATION_NAME, new JoinColumnHandler());
        handlers.put(LobHandler.ANNOTATION_NAME, new LobHandler());
        handlers.put(Cardinality.ONE_TO_ONE.getPresentableName(), new OneToOneHandler());
        handlers.put(Cardinality.ONE_TO_MANY.getPresentableName(), new OneToManyHandler());
        handlers.put(Cardinality.MANY_TO_ONE.getPresentableName(), new ManyToOneHandler());
        handlers.put(Cardinality.MANY_TO_MANY.getPresentableName(), new ManyToManyHandler());
        handlers.put("OnDelete", new OnDeleteHandler());
        handlers.put("OnDeleteInverse", new OnDeleteInverseHandler());
        handlers.put(JoinTableHandler.ANNOTATION_NAME, new JoinTableHandler());
        handlers.put(CompositionHandler.ANNOTATION_NAME, new CompositionHandler());
        handlers.put("OrderBy", new OrderByHandler());
        handlers.put(JoinColumnsHandler.ANNOTATION_NAME, new JoinColumnsHandler());
        handlers.put(AttributeOverridesHandler.ANNOTATION_NAME, new AttributeOverridesHandler());
        handlers.put(AssociationOverridesHandler.ANNOTATION_NAME2, new AssociationOverridesHandler());
        handlers.put(EmbeddedHandler.ANNOTATION_NAME, new EmbeddedHandler());
        handlers.put(EmbeddedIdHandler.ANNOTATION_NAME, new EmbeddedIdHandler());
        handlers.put("MetaProperty", new MetaPropertyHandler());
        handlers.put("Transient", new TransientHandler());
        handlers.put("Persistent", new PersistentHandler());
        handlers.put("Temporal", new TemporalHandler());
        handlers.put(IdHandler.ANNOTATION_NAME, new IdHandler());
        handlers.put("Version", new VersionHandler());
        handlers.put(LookupHandler.ANNOTATION_NAME, new LookupHandler());
        return handlers;
    }

	/**
	 * True for both ASSOCIATION and COMPOSITION. ColumnHandler uses it to suppress nullable =
	 * false on such attributes, and JoinColumnHandler and JoinColumnsHandler require it.
	 */
	public static boolean isAssociation(EntityAttribute a) {
		return a.getMappingType() == MappingType.ASSOCIATION || a.getMappingType() == MappingType.COMPOSITION;
	}

    /**
     * No escaping is done, so quotes inside s pass through unchanged. Through string
     * concatenation, a null s becomes the text null wrapped in quotes.
     */
    public static String quote(String s) {
        return '"' + s + '"';
    }
}
