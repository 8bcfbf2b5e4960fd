/*
 * Writes a REST service as its name plus the methods that allow REST invocation. Each of those
 * methods is written by RestMethodSerializer through the Gson context.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telsaria.studio.common.model.ServiceMethod;
import com.telsaria.studio.common.model.RestService;

import java.lang.reflect.Type;
import java.util.stream.Collectors;

public class RestServiceSerializer implements JsonSerializer<RestService> {
    @Override
    public JsonElement serialize(RestService restService, Type type, JsonSerializationContext context) {
        if (restService == null) {
            return JsonNull.INSTANCE;
        }

        JsonObject object = new JsonObject();
        object.addProperty("name", restService.getName());

        // A null method list leaves the key out. A list in which no method allows REST invocation
        // still writes an empty methods array.
        if (restService.getMethods() != null) {
            object.add("methods", context.serialize(
                    restService.getMethods().stream()
                            .filter(ServiceMethod::isRestInvocationAllowed)
                            .collect(Collectors.toList())
            ));
        }

        return object;
    }
}
