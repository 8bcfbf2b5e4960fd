/*
 * Writes a REST method as its name, a fixed restInvocationAllowed flag and its parameters, which
 * the context passes on to RestMethodParamSerializer.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telsaria.studio.backend.model.RestMethod;

import java.lang.reflect.Type;

public class RestMethodSerializer implements JsonSerializer<RestMethod> {

    @Override
    public JsonElement serialize(RestMethod restMethod, Type type, JsonSerializationContext context) {
        if (restMethod == null) {
            return JsonNull.INSTANCE;
        }

        JsonObject object = new JsonObject();
        object.addProperty("name", restMethod.getName());
        // The flag is a constant, so every exported method is written with true regardless of the
        // model.
        object.addProperty("restInvocationAllowed", true);
        // A null parameter list comes back from the context as JSON null.
        object.add("params", context.serialize(restMethod.getParams()));

        return object;
    }
}
