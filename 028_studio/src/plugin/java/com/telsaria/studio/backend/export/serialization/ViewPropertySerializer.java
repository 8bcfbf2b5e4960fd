/*
 * Writes one view property as its name, the name of its entity, its lazy flag and its fetch type
 * id. It is registered as a hierarchy adapter, so subclasses of View.Property use it too. It is
 * reached through the property lists that ViewSerializer hands to the context.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telsaria.studio.backend.model.View;

import java.lang.reflect.Type;

public class ViewPropertySerializer implements JsonSerializer<View.Property> {

    @Override
    public JsonElement serialize(View.Property property, Type type, JsonSerializationContext context) {
        if (property == null) {
            return JsonNull.INSTANCE;
        }

        JsonObject object = new JsonObject();
        object.addProperty("name", property.getName());
        // Entity and fetch type are added only when set. The entity appears by name, not as a
        // nested object.
        if (property.getEntity() != null) {
            object.addProperty("entity", property.getEntity().getName());
        }
        object.addProperty("lazy", property.isLazy());

        if (property.getFetchType() != null) {
            object.addProperty("fetchType", property.getFetchType().getId());
        }

        return object;
    }
}
