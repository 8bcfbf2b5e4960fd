/*
 * Writes a project enumeration with its names, its type id and a values array. Each entry in that
 * array is built as an EnumValue of name and value and serialized through the Gson context.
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
import com.telsaria.studio.common.model.Enum$Type;

import java.lang.reflect.Type;

public class EnumSerializer implements JsonSerializer<com.telsaria.studio.common.model.Enum> {
    @Override
    public JsonElement serialize(com.telsaria.studio.common.model.Enum enumeration, Type type, JsonSerializationContext context) {
        if (enumeration == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject object = new JsonObject();
        object.addProperty("className", enumeration.getClassName());
        object.addProperty("packageName", enumeration.getPackageName());
        object.addProperty("fqn", enumeration.getFqn());
        if (enumeration.getType() != null) {
            object.addProperty("type", enumeration.getType().getId());
        }

        // A null values list leaves the key out, while an empty list gives an empty array.
        if (enumeration.getValues() != null) {
            JsonArray array = new JsonArray();
            enumeration.getValues().forEach(enumValue -> {
                // For enums of type Integer, the stored text is parsed with Ints.tryParse. So "42"
                // is written as the number 42, and text that cannot be parsed, such as "4x",
                // becomes null. Any other type, or no type at all, keeps the raw string.
                Object value = Enum$Type.Integer == enumeration.getType() ? Ints.tryParse(enumValue.getValue()) : enumValue.getValue();
                array.add(context.serialize(new EnumValue(enumValue.getName(), value)));
            });
            object.add("values", array);
        }
        return object;
    }
}
