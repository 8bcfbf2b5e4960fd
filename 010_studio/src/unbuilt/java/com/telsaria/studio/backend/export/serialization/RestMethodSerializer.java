/*
 * Writes a service method as its name, its REST-invocation flag and its parameters. The parameters
 * are handed to the Gson context, which writes them with whatever adapter fits their type.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telsaria.studio.common.model.ServiceMethod;

import java.lang.reflect.Type;

public class RestMethodSerializer implements JsonSerializer<ServiceMethod> {
    @Override
    public JsonElement serialize(ServiceMethod serviceMethod, Type type, JsonSerializationContext context) {
        if (serviceMethod == null) {
            return JsonNull.INSTANCE;
        }

        JsonObject object = new JsonObject();
        object.addProperty("name", serviceMethod.getName());
        // When a method is reached through RestServiceSerializer this flag is always true, because
        // that serializer keeps only methods that allow REST invocation.
        object.addProperty("restInvocationAllowed", serviceMethod.isRestInvocationAllowed());
        object.add("params", context.serialize(serviceMethod.getParams()));
        return object;
    }
}
