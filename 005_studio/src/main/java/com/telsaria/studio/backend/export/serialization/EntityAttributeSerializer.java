/*
 * Turns one entity attribute into a JSON object of its mapping settings. Gson calls it for each
 * EntityAttribute, notably for the attribute list that EntitySerializer passes to the context.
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
    public JsonElement serialize(EntityAttribute attribute, Type typeOfSrc, JsonSerializationContext context) {
        if (attribute == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject json = new JsonObject();
        json.addProperty("name", attribute.getName());
        // The type goes through DatatypeStaticSerializer directly rather than through the context.
        // An entity-typed attribute therefore gets a short reference with entityName instead of a
        // full nested entity with its attributes.
        json.add("type", DatatypeStaticSerializer.serialize(attribute.getType()));
        // Objects.toString with a null default writes a missing mapping type as JSON null instead
        // of the text "null".
        json.addProperty("mappingType", Objects.toString(attribute.getMappingType(), null));
        if (attribute.getCardinality() != null) {
            json.addProperty("cardinality", attribute.getCardinality().toString());
        }
        json.addProperty("readOnly", attribute.isReadOnly());
        json.addProperty("column", attribute.getColumn());
        json.addProperty("mandatory", attribute.isMandatory());
        json.addProperty("unique", attribute.isUnique());
        json.addProperty("length", attribute.getLength());
        json.addProperty("mappedBy", attribute.getMappedBy());
        json.addProperty("transient", attribute.isTransient());
        if (attribute.getTemporalType() != null)
            json.addProperty(TEMPORAL_TYPE_PROP, attribute.getTemporalType().toString());

        return json;
    }
}
