/*
 * Writes a Project as a small object of only name, namespace and modulePrefix, so the project
 * appears in the export as just those three fields. Reading a Project back is not supported, and
 * read throws.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.telsaria.studio.common.model.Project;

import java.io.IOException;

public class ProjectTypeAdapter extends TypeAdapter<Project> {
    @Override
    public void write(JsonWriter out, Project project) throws IOException {
        // A null project is written as JSON null rather than as an empty object.
        if (project == null) {
            out.nullValue();
            return;
        }

        out.beginObject();
        out.name("name").value(project.getName());
        out.name("namespace").value(project.getNamespace());
        out.name("modulePrefix").value(project.getModulePrefix());
        out.endObject();
    }

    @Override
    public Project read(JsonReader in) {
        throw new UnsupportedOperationException("Not implemented");
    }
}
