/*
 * Turns an enum definition into JSON with its names, its type id and a values array of EnumValue
 * objects, each serialized through the Gson context.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.common.primitives.Ints;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telsaria.studio.backend.export.dto.EnumValue;

import java.lang.reflect.Type;

public class EnumSerializer implements JsonSerializer<com.telsaria.studio.common.model.Enum> {

    @Override
    public JsonElement serialize(com.telsaria.studio.common.model.Enum enumInfo, Type typeOfSrc,
            JsonSerializationContext context) {
        if (enumInfo == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject json = new JsonObject();
        json.addProperty("className", enumInfo.getClassName());
        json.addProperty("packageName", enumInfo.getPackageName());
        json.addProperty("fqn", enumInfo.getFqn());

        if (enumInfo.getType() != null) {
            json.addProperty("type", enumInfo.getType().getId());
        }

        // With no values list, the values key is omitted; an empty list gives an empty array.
        if(enumInfo.getValues() != null) {
            JsonArray values = new JsonArray();

            enumInfo.getValues().forEach(v -> {
                // integer enums export their ids as numbers
                Object id = com.telsaria.studio.common.model.Enum.Type.Integer == enumInfo.getType()
                        ? Ints.tryParse(v.getValue()) : v.getValue();
                EnumValue val = new EnumValue(v.getName(), id);
                values.add(context.serialize(val));
            });
            json.add("values", values);
        }

        return json;
    }
}
