/*
 * Writes a REST service as its name and the methods that allow REST invocation, each serialized by
 * RestMethodSerializer through the Gson context.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telsaria.studio.common.model.RestMethod;
import com.telsaria.studio.common.model.RestService;

import java.lang.reflect.Type;
import java.util.List;
import java.util.stream.Collectors;

public class RestServiceSerializer implements JsonSerializer<RestService> {

    @Override
    public JsonElement serialize(RestService restService, Type typeOfSrc, JsonSerializationContext context) {
        if (restService == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject json = new JsonObject();
        json.addProperty("name", restService.getName());
        if (restService.getMethods() != null) {
            // Methods with invocation disallowed are dropped: a service with three methods, one of
            // them disallowed, exports two. If every method is filtered out, methods is an empty
            // array; a null method list omits the key.
            List<RestMethod> availableMethods = restService.getMethods().stream()
                    .filter(RestMethod::isRestInvocationAllowed)
                    .collect(Collectors.toList());
            json.add("methods", context.serialize(availableMethods));
        }
        return json;
    }
}
