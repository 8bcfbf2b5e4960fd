/*
 * Writes a view with its name, entity reference, parent name and flags, plus two property lists.
 * The first list is the view's own properties, and the second is what collectProperties computes
 * against the project given at construction. Both lists go through the Gson context, so
 * ViewProperty elements are written by ViewPropertySerializer.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.Project;

import java.lang.reflect.Type;

public class ViewSerializer implements JsonSerializer<View> {

    private static final String ALL_PROPERTIES = "allProperties";
    /**
     * Held only to pass to collectProperties, so each serializer instance is tied to the project
     * it was built for.
     */
    private Project project;

    public ViewSerializer(Project project) {
        this.project = project;
    }

    @Override
    public JsonElement serialize(View view, Type type, JsonSerializationContext context) {
        if (view == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject object = new JsonObject();
        object.addProperty("name", view.getName());
        // The entity name and classFqn are written only when the view has an entity, so views
        // without one simply lack both keys.
        if (view.getEntity() != null) {
            object.addProperty("entity", view.getEntity().getName());
            object.addProperty("classFqn", view.getEntity().getFqn());
        }
        object.addProperty("parentName", view.getParentName());
        object.addProperty("overwrite", view.isOverwrite());
        object.addProperty("systemProperties", view.isSystemProperties());
        object.add("properties", context.serialize(view.getProperties()));
        object.add(ALL_PROPERTIES, context.serialize(view.collectProperties(project)));
        return object;
    }
}
