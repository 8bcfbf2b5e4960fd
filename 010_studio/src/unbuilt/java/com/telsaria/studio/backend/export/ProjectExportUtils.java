/*
 * Builds the Gson instance that writes the exported project model, registering one custom
 * serializer per model type so that each type is written as a chosen set of JSON fields rather
 * than by reflection. The project argument goes only to the view serializer, which needs it to
 * work out a view's full property set.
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
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ServiceMethod;
import com.telsaria.studio.common.model.QueryConfig;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ViewProperty;

public class ProjectExportUtils {
    /**
     * A new Gson is built on every call, and it belongs to the given project because the view
     * serializer keeps that reference. HTML escaping is off, so characters such as < or & in JPQL
     * or in names are written as they are. Entity uses a hierarchy adapter, so subclasses of
     * Entity also go through EntitySerializer, while the other adapters match only their exact
     * class.
     */
    public static Gson createGson(Project project) {
        return new GsonBuilder()
                .disableHtmlEscaping()
                .registerTypeAdapter(Project.class, new ProjectTypeAdapter())
                .registerTypeHierarchyAdapter(Entity.class, new EntitySerializer())
                .registerTypeAdapter(com.telsaria.studio.common.model.Enum.class, new EnumSerializer())
                .registerTypeAdapter(EntityAttribute.class, new EntityAttributeSerializer())
                .registerTypeAdapter(View.class, new ViewSerializer(project))
                .registerTypeAdapter(ViewProperty.class, new ViewPropertySerializer())
                .registerTypeAdapter(QueryConfig.class, new RestQuerySerializer())
                .registerTypeAdapter(RestService.class, new RestServiceSerializer())
                .registerTypeAdapter(ServiceMethod.class, new RestMethodSerializer())
                .create();
    }
}
