/*
 * Writes a REST method parameter as an object that holds only its name and type.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telsaria.studio.backend.model.RestMethodParam;

import java.lang.reflect.Type;

public class RestMethodParamSerializer implements JsonSerializer<RestMethodParam> {


    @Override
    public JsonElement serialize(RestMethodParam restMethodParam, Type type, JsonSerializationContext jsonSerializationContext) {
        if (restMethodParam == null) {
            return JsonNull.INSTANCE;
        }

        JsonObject object = new JsonObject();
        object.addProperty("name", restMethodParam.getName());
        object.addProperty("type", restMethodParam.getType());

        return object;
    }
}
