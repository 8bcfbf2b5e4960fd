/*
 * Writes a REST service as its name and its list of methods, with each method written by
 * RestMethodSerializer through the context.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telsaria.studio.backend.model.RestService;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class RestServiceSerializer implements JsonSerializer<RestService> {


    @Override
    public JsonElement serialize(RestService restService, Type type, JsonSerializationContext context) {
        if (restService == null) {
            return JsonNull.INSTANCE;
        }

        JsonObject object = new JsonObject();
        object.addProperty("name", restService.getName());

        if (restService.getMethods() != null) {
            // The methods are copied into a new ArrayList, so the context serializes a plain list
            // and produces a JSON array in the collection's iteration order. The methods key is
            // absent when the service has no methods collection.
            object.add("methods", context.serialize(new ArrayList<>(restService.getMethods())));
        }

        return object;
    }
}
