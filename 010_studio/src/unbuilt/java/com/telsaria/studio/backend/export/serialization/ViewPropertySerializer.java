/*
 * Writes one view property as its name, the entity it refers to (by name), its lazy flag and the
 * id of its fetch type.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telsaria.studio.common.model.ViewProperty;

import java.lang.reflect.Type;

public class ViewPropertySerializer implements JsonSerializer<ViewProperty> {
    @Override
    public JsonElement serialize(ViewProperty viewProperty, Type type, JsonSerializationContext context) {
        if (viewProperty == null) {
            return JsonNull.INSTANCE;
        }

        JsonObject object = new JsonObject();
        object.addProperty("name", viewProperty.getName());

        // The entity is reduced to its name, so a property does not expand into a full entity
        // object. The entity and fetchType keys appear only when set, while lazy is written every
        // time.
        if (viewProperty.getEntity() != null) {
            object.addProperty("entity", viewProperty.getEntity().getName());
        }
        object.addProperty("lazy", viewProperty.isLazy());
        if (viewProperty.getFetchType() != null) {
            object.addProperty("fetchType", viewProperty.getFetchType().getId());
        }
        return object;
    }
}
