/*
 * Writes one entity attribute as a flat JSON object: its name, a short type reference, mapping and
 * column settings, and the optional cardinality and temporal type. It is registered as a hierarchy
 * adapter, so subclasses of EntityAttribute also land here. It is reached through the attributes
 * list that EntitySerializer passes to the context.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.lang.reflect.Type;
import java.util.Objects;

public class EntityAttributeSerializer implements JsonSerializer<EntityAttribute> {

    private static final String TEMPORAL_TYPE_PROP = "temporalType";

    @Override
    public JsonElement serialize(EntityAttribute entityAttribute, Type type, JsonSerializationContext context) {
        if (entityAttribute == null) {
            return JsonNull.INSTANCE;
        }

        JsonObject object = new JsonObject();
        object.addProperty("name", entityAttribute.getName());
        // The type goes through DatatypeStaticSerializer and not the context, so an entity type
        // appears as a reference and is not serialized in full. A null type becomes JSON null.
        object.add("type", DatatypeStaticSerializer.serialize(entityAttribute.getType()));
        // Objects.toString with a null default keeps a missing mapping type as null instead of the
        // text "null", so the member is then dropped on write.
        object.addProperty("mappingType", Objects.toString(entityAttribute.getMappingType(), null));
        // Cardinality, and temporal type further down, are added only when set, so they are absent
        // from the output rather than null. Both are written with toString().
        if (entityAttribute.getCardinality() != null) {
            object.addProperty("cardinality", entityAttribute.getCardinality().toString());
        }
        object.addProperty("readOnly", entityAttribute.isReadOnly());
        object.addProperty("column", entityAttribute.getColumn());
        object.addProperty("mandatory", entityAttribute.isMandatory());
        object.addProperty("unique", entityAttribute.isUnique());
        object.addProperty("length", entityAttribute.getLength());
        object.addProperty("mappedBy", entityAttribute.getMappedBy());
        object.addProperty("transient", entityAttribute.isTransient());
        if (entityAttribute.getTemporalType() != null) {
            object.addProperty(TEMPORAL_TYPE_PROP, entityAttribute.getTemporalType().toString());
        }

        return object;
    }
}
