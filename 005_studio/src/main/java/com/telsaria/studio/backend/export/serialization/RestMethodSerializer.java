/*
 * Writes a REST method as its name, its invocation flag and its parameters, with the parameters
 * handed to the Gson context.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telsaria.studio.common.model.RestMethod;

import java.lang.reflect.Type;

public class RestMethodSerializer implements JsonSerializer<RestMethod> {

    @Override
    public JsonElement serialize(RestMethod restMethod, Type typeOfSrc, JsonSerializationContext context) {
        if (restMethod == null) {
            return JsonNull.INSTANCE;
        }

        JsonObject json = new JsonObject();
        json.addProperty("name", restMethod.getName());
        // For methods reached through RestServiceSerializer this is always true, because that
        // serializer drops the others first.
        json.addProperty("restInvocationAllowed", restMethod.isRestInvocationAllowed());
        json.add("params", context.serialize(restMethod.getParams()));
        return json;
    }
}
