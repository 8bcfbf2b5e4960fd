/*
 * Writes a view as its name, entity name and fqn, parent, flags, its own properties and its full
 * property set. It keeps the project given by ProjectExportUtils because the full set is resolved
 * against that project.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;

import java.lang.reflect.Type;

public class ViewSerializer implements JsonSerializer<View> {

    private static final String ALL_PROPERTIES = "allProperties";
    /**
     * Set once in the constructor and used by every serialize call, so one serializer belongs to
     * one project.
     */
    private Project project;

    public ViewSerializer(Project project) {
        this.project = project;
    }

    @Override
    public JsonElement serialize(View view, Type typeOfSrc, JsonSerializationContext context) {
        if (view == null) {
            return JsonNull.INSTANCE;
        }

        JsonObject json = new JsonObject();
        json.addProperty("name", view.getName());
        if (view.getEntity() != null) {
            json.addProperty("entity", view.getEntity().getName());
            json.addProperty("classFqn", view.getEntity().getFqn());
        }
        json.addProperty("parentName", view.getParentName());
        json.addProperty("overwrite", view.isOverwrite());
        json.addProperty("systemProperties", view.isSystemProperties());

        json.add("properties", context.serialize(view.getProperties()));
        // Both lists go through the context; only allProperties depends on the stored project.
        json.add(ALL_PROPERTIES, context.serialize(view.getAllProperties(project)));
        return json;
    }
}
