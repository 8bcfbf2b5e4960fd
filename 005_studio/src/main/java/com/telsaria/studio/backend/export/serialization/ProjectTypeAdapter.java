/*
 * Writes a project as a small object of only its name, namespace and module prefix. ModelDto's
 * project field therefore does not carry every field that Gson's reflection would reach.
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
    public Project read(JsonReader in) throws IOException {
        // Reading is unsupported, so a Gson built by ProjectExportUtils cannot deserialize a
        // Project.
        throw new UnsupportedOperationException("Not implemented");
    }
}
