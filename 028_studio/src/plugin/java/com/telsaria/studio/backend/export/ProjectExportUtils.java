/*
 * Builds the Gson instance used for model export, tying each studio model class to its own
 * serializer so the written JSON has a hand-picked shape rather than Gson's field-by-field
 * default. Classes registered with registerTypeHierarchyAdapter (Entity, EntityAttribute,
 * View.Property) also match their subclasses. The other registered classes match only their exact
 * class. The View serializer receives the IDE project, because writing a view's full property list
 * needs it.
 */
package com.telsaria.studio.backend.export;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telsaria.studio.backend.export.serialization.EntityAttributeSerializer;
import com.telsaria.studio.backend.export.serialization.EntitySerializer;
import com.telsaria.studio.backend.export.serialization.EnumSerializer;
import com.telsaria.studio.backend.export.serialization.ProjectTypeAdapter;
import com.telsaria.studio.backend.export.serialization.RestMethodParamSerializer;
import com.telsaria.studio.backend.export.serialization.RestMethodSerializer;
import com.telsaria.studio.backend.export.serialization.RestQuerySerializer;
import com.telsaria.studio.backend.export.serialization.RestServiceSerializer;
import com.telsaria.studio.backend.export.serialization.ViewPropertySerializer;
import com.telsaria.studio.backend.export.serialization.ViewSerializer;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Enum;
import com.telsaria.studio.backend.model.RestMethod;
import com.telsaria.studio.backend.model.RestMethodParam;
import com.telsaria.studio.backend.model.RestQuery;
import com.telsaria.studio.backend.model.RestService;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.intellij.openapi.project.Project;

public class ProjectExportUtils {
    /**
     * A new Gson is built on every call. The IDE project passed here is held by its ViewSerializer
     * for as long as the returned Gson is kept. Model objects serialized with a plain Gson instead
     * would fall back to Gson's default handling.
     */
    public static Gson createGson(Project ideaProject) {
        return new GsonBuilder()
                .disableHtmlEscaping()
                .registerTypeAdapter(StudioProject.class, new ProjectTypeAdapter())
                .registerTypeHierarchyAdapter(Entity.class, new EntitySerializer())
                .registerTypeAdapter(Enum.class, new EnumSerializer())
                .registerTypeHierarchyAdapter(EntityAttribute.class, new EntityAttributeSerializer())
                .registerTypeAdapter(View.class, new ViewSerializer(ideaProject))
                .registerTypeHierarchyAdapter(View.Property.class, new ViewPropertySerializer())
                .registerTypeAdapter(RestQuery.class, new RestQuerySerializer())
                .registerTypeAdapter(RestService.class, new RestServiceSerializer())
                .registerTypeAdapter(RestMethod.class, new RestMethodSerializer())
                .registerTypeAdapter(RestMethodParam.class, new RestMethodParamSerializer())
                .create();
    }
}
