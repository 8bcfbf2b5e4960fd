/*
 * Writes one entity attribute as a flat JSON object of its mapping details. The attribute's type
 * goes through DatatypeStaticSerializer, so it appears as a short reference rather than as a fully
 * serialized class with its own attributes.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telsaria.studio.common.model.EntityAttribute;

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
        object.add("type", DatatypeStaticSerializer.serialize(entityAttribute.getType()));
        // Objects.toString with a null default keeps a missing mapping type null instead of the
        // text "null". Gson then leaves the key out, because null serialization is not enabled.
        object.addProperty("mappingType", Objects.toString(entityAttribute.getMappingType(), null));
        // Cardinality and temporalType are written with toString only when they are set, so
        // attributes without them simply lack those keys and the toString call never meets a null.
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
