/*
 * Writes a REST query as its name, its JPQL text, references by name to its entity and view, and
 * its parameters. Entity and view appear as name strings only, so their full serialized forms are
 * not nested here.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telsaria.studio.backend.model.RestQuery;

import java.lang.reflect.Type;

public class RestQuerySerializer implements JsonSerializer<RestQuery> {

    @Override
    public JsonElement serialize(RestQuery restQuery, Type type, JsonSerializationContext context) {
        if (restQuery == null) {
            return JsonNull.INSTANCE;
        }

        JsonObject object = new JsonObject();
        object.addProperty("name", restQuery.getName());
        object.addProperty("jpql", restQuery.getJpql());
        // The entity, view and params keys are each left out when the model has no value, so
        // readers must treat them as optional.
        if (restQuery.getEntity() != null) {
            object.addProperty("entity", restQuery.getEntity().getName());
        }
        if (restQuery.getView() != null) {
            object.addProperty("view", restQuery.getView().getName());
        }
        if (restQuery.getParams() != null) {
            object.add("params", context.serialize(restQuery.getParams()));
        }

        return object;
    }
}
