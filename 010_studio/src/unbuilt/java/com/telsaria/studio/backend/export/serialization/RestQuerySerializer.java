/*
 * Writes a REST query config with its name and JPQL. It refers to its entity and view by name only
 * rather than nesting them, and it writes its parameters through the Gson context.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telsaria.studio.common.model.QueryConfig;

import java.lang.reflect.Type;

public class RestQuerySerializer implements JsonSerializer<QueryConfig> {
    @Override
    public JsonElement serialize(QueryConfig queryConfig, Type type, JsonSerializationContext context) {
        if (queryConfig == null) {
            return JsonNull.INSTANCE;
        }

        JsonObject object = new JsonObject();
        object.addProperty("name", queryConfig.getName());
        object.addProperty("jpql", queryConfig.getJpql());
        // Entity, view and params are each checked for null, so a query without them lacks those
        // keys instead of failing on the getName call or writing a null entry.
        if (queryConfig.getEntity() != null) {
            object.addProperty("entity", queryConfig.getEntity().getName());
        }
        if (queryConfig.getView() != null) {
            object.addProperty("view", queryConfig.getView().getName());
        }
        if (queryConfig.getParams() != null) {
            object.add("params", context.serialize(queryConfig.getParams()));
        }
        return object;
    }
}
