/*
 * Gathers a studio project's model into one ModelDto and writes it to a file as JSON. exportModel
 * first assembles the DTO, then serializes it with the Gson from ProjectExportUtils so each model
 * type inside uses its custom serializer, and finally writes the text with StudioFiles.
 * Base-project entities and REST services are collected across several sources. The other parts
 * are taken straight from the project.
 */
package com.telsaria.studio.backend.export;

import com.google.gson.Gson;
import com.telsaria.studio.backend.export.dto.ModelDto;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.RestService;
import com.telsaria.studio.backend.model.Service;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.util.StudioFiles;
import com.intellij.openapi.project.Project;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

public class ProjectModelExporter {
    private StudioProject project;
    private Project ideaProject;

    public ProjectModelExporter(StudioProject project, Project ideaProject) {
        this.project = project;
        this.ideaProject = ideaProject;
    }

    /**
     * The whole JSON is built in memory as a single string before anything is written to
     * targetFile.
     */
    public void exportModel(Path targetFile) {
        ModelDto dto = composeModel();
        Gson gson = ProjectExportUtils.createGson(ideaProject);
        String jsonString = gson.toJson(dto);
        StudioFiles.writeString(targetFile, jsonString);
    }

    private ModelDto composeModel() {
        ModelDto dto = new ModelDto();

        dto.project = project;
        dto.entities = project.getEntities();
        dto.enums = project.getEnums();
        dto.baseProjectEntities = getBaseProjectEntities();
        dto.restQueries = project.getRestQueries();
        dto.views = project.getViews(false, true);

        // REST services are flattened out of every service, and only those whose hasRestMethods is
        // true are kept. For example, services holding [a, b] and [c] flatten to [a, b, c] before
        // the filter runs.
        List<RestService> restServices = StreamEx.of(project.getServices())
                .flatCollection(Service::getRestServices)
                .filter(RestService::hasRestMethods)
                .collect(Collectors.toList());

        dto.restServices = restServices;

        return dto;
    }

    /**
     * Concatenates, in allBaseProjects order, the entities that each base project reports as
     * suitable for this project. Duplicates across base projects are not removed.
     */
    private List<Entity> getBaseProjectEntities() {
        List<Entity> result = new ArrayList<>();

        for (BaseProject baseProject : project.allBaseProjects()) {
            result.addAll(baseProject.getSuitableEntities(project));
        }

        return result;
    }
}
