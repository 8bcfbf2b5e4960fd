/*
 * Builds the Gson instance that turns an exported model into JSON. It registers one custom
 * serializer for each model type listed, so those types get their own JSON shape instead of Gson's
 * field reflection. The project is passed in because the view serializer needs it to resolve a
 * view's full property set.
 */
package com.telsaria.studio.backend.export;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telsaria.studio.backend.export.serialization.EntityAttributeSerializer;
import com.telsaria.studio.backend.export.serialization.EntitySerializer;
import com.telsaria.studio.backend.export.serialization.EnumSerializer;
import com.telsaria.studio.backend.export.serialization.ProjectTypeAdapter;
import com.telsaria.studio.backend.export.serialization.RestMethodSerializer;
import com.telsaria.studio.backend.export.serialization.RestQuerySerializer;
import com.telsaria.studio.backend.export.serialization.RestServiceSerializer;
import com.telsaria.studio.backend.export.serialization.ViewPropertySerializer;
import com.telsaria.studio.backend.export.serialization.ViewSerializer;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestMethod;
import com.telsaria.studio.common.model.RestQuery;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.View;

public class ProjectExportUtils {

    /**
     * Build a fresh instance for each export, because the ViewSerializer keeps the given project;
     * a Gson reused for another project would compute allProperties against the wrong one. Only
     * Entity uses a hierarchy adapter, so its subclasses also match; the other registrations match
     * their exact class only.
     */
    public static Gson createGson(Project project) {
        return new GsonBuilder()
                .disableHtmlEscaping()
                .registerTypeAdapter(Project.class, new ProjectTypeAdapter())
                .registerTypeHierarchyAdapter(Entity.class, new EntitySerializer())
                .registerTypeAdapter(com.telsaria.studio.common.model.Enum.class, new EnumSerializer())
                .registerTypeAdapter(EntityAttribute.class, new EntityAttributeSerializer())
                .registerTypeAdapter(View.class, new ViewSerializer(project))
                .registerTypeAdapter(View.Property.class, new ViewPropertySerializer())
                .registerTypeAdapter(RestQuery.class, new RestQuerySerializer())
                .registerTypeAdapter(RestService.class, new RestServiceSerializer())
                .registerTypeAdapter(RestMethod.class, new RestMethodSerializer())
                .create();
    }
}
