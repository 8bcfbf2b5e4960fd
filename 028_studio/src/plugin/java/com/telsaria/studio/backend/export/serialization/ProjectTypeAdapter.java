/*
 * Writes only the project's name, namespace, module prefix and model prefix as a small JSON
 * object, streaming straight to the JsonWriter instead of building a tree. Reading is not
 * supported: any Gson fromJson for a StudioProject ends in UnsupportedOperationException, so this
 * adapter serves export only.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.telsaria.studio.backend.model.StudioProject;

import java.io.IOException;

public class ProjectTypeAdapter extends TypeAdapter<StudioProject> {

    @Override
    public void write(JsonWriter out, StudioProject project) throws IOException {
        // A null project is written as JSON null rather than as an empty object.
        if (project == null) {
            out.nullValue();
            return;
        }

        out.beginObject();
        out.name("name").value(project.getName());
        out.name("namespace").value(project.getNamespace());
        out.name("modulePrefix").value(project.getModulePrefix());
        out.name("modelPrefix").value(project.getModelPrefix());
        out.endObject();
    }

    @Override
    public StudioProject read(JsonReader in) {
        throw new UnsupportedOperationException("Not implemented");
    }
}
