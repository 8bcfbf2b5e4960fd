/*
 * Writes a view as its name, its entity, its parent name and its flags, followed by two property
 * lists: the properties declared on the view, and all properties as resolved with the IDE project.
 * The project is supplied once through the constructor, which is why createGson takes it as an
 * argument.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telsaria.studio.backend.model.View;
import com.intellij.openapi.project.Project;

import java.lang.reflect.Type;

public class ViewSerializer implements JsonSerializer<View> {

    private static final String ALL_PROPERTIES = "allProperties";
    /**
     * The IDE project passed to View.getAllProperties. It is held as long as this serializer, and
     * the Gson built around it, is alive.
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
        // A view without an entity gets neither entity nor classFqn in the output.
        if (view.getEntity() != null) {
            object.addProperty("entity", view.getEntity().getName());
            object.addProperty("classFqn", view.getEntity().getFqn());
        }
        object.addProperty("parentName", view.getParentName());
        object.addProperty("overwrite", view.isOverwrite());
        object.addProperty("systemProperties", view.isSystemProperties());
        object.add("properties", context.serialize(view.getProperties()));
        // Both lists are serialized through the context, so each element goes through
        // ViewPropertySerializer.
        object.add(ALL_PROPERTIES, context.serialize(view.getAllProperties(project)));

        return object;
    }
}
