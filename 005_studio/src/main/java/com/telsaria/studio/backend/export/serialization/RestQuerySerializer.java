/*
 * Writes a REST query as its name, its JPQL text, the names of its entity and view, and its
 * parameters.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telsaria.studio.common.model.RestQuery;

import java.lang.reflect.Type;

public class RestQuerySerializer implements JsonSerializer<RestQuery> {

    @Override
    public JsonElement serialize(RestQuery restQuery, Type typeOfSrc, JsonSerializationContext context) {
        if (restQuery == null) {
            return JsonNull.INSTANCE;
        }

        JsonObject json = new JsonObject();
        json.addProperty("name", restQuery.getName());
        json.addProperty("jpql", restQuery.getJpql());
        // Entity and view are written by name only, and each key is omitted when unset, so no
        // nested objects are produced.
        if (restQuery.getEntity() != null) {
            json.addProperty("entity", restQuery.getEntity().getName());
        }
        if (restQuery.getView() != null) {
            json.addProperty("view", restQuery.getView().getName());
        }
        // Parameters go through the Gson context; a null list leaves the key out.
        if (restQuery.getParams() != null)
            json.add("params", context.serialize(restQuery.getParams()));
        return json;
    }
}
