/*
 * Writes an enumeration as its class name, package, fqn, a type id and its list of values. When
 * the enum's type is Integer, each value's text is parsed into a number before it is wrapped in an
 * EnumValue and serialized through the context. For other types the text is kept as is.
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
import com.telsaria.studio.backend.model.Enum;

import java.lang.reflect.Type;

public class EnumSerializer implements JsonSerializer<Enum> {

    @Override
    public JsonElement serialize(Enum enumeration, Type type, JsonSerializationContext context) {
        if (enumeration == null) {
            return JsonNull.INSTANCE;
        }

        JsonObject object = new JsonObject();
        object.addProperty("className", enumeration.getClassName());
        object.addProperty("packageName", enumeration.getPackageName());
        object.addProperty("fqn", enumeration.getFqn());
        // The type is written by its id and left out entirely when unset.
        if (enumeration.getType() != null) {
            object.addProperty("type", enumeration.getType().getId());
        }

        // A null values list leaves out the values key, while an empty list writes an empty array.
        if (enumeration.getValues() != null) {
            JsonArray values = new JsonArray();
            enumeration.getValues().forEach(value -> {
                        // Ints.tryParse returns null instead of throwing. For example, "42"
                        // becomes 42, while "4x" or "9999999999" (outside int range) becomes null.
                        Object enumVal = (Enum.Type.Integer == enumeration.getType()) ?
                                Ints.tryParse(value.getValue()) : value.getValue();

                        values.add(context.serialize(new EnumValue(value.getName(), enumVal)));
                    }
            );
            object.add("values", values);
        }

        return object;
    }
}
