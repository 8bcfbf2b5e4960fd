/*
 * Writes one view property as its name, lazy flag, the referenced entity's name and the fetch
 * type's id. Gson reaches it for each View.Property that ViewSerializer passes to the context.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telsaria.studio.common.model.View;

import java.lang.reflect.Type;

public class ViewPropertySerializer implements JsonSerializer<View.Property> {

    @Override
    public JsonElement serialize(View.Property property, Type typeOfSrc, JsonSerializationContext context) {
        if (property == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject json = new JsonObject();
        json.addProperty("name", property.getName());
        // The entity and fetch type keys are omitted when unset. The entity is written by name, so
        // properties do not nest whole entities.
        if (property.getEntity() != null) {
            json.addProperty("entity", property.getEntity().getName());
        }
        json.addProperty("lazy", property.isLazy());
        if (property.getFetchType() != null) {
            json.addProperty("fetchType", property.getFetchType().getId());
        }
        return json;
    }
}
