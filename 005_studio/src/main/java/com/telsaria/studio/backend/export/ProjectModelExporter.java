/*
 * Exports a project's model as a JSON file. composeModel gathers the project and its entities,
 * enums, base-project entities, views, REST queries and REST services into a ModelDto. exportModel
 * serializes that DTO with the project's Gson, writes it to the destination, then posts a console
 * message.
 */
package com.telsaria.studio.backend.export;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.export.dto.ModelDto;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.events.ConsoleMessageEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Service;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ProjectModelExporter {

    private Project project;
    private EventEngine eventEngine;

    public ProjectModelExporter(Project project, EventEngine eventEngine) {
        this.project = project;
        this.eventEngine = eventEngine;
    }

    public void exportModel(Path dest) {
        ModelDto modelDto = composeModel();

        String jsonString = ProjectExportUtils.createGson(project).toJson(modelDto);

        StudioFiles.writeString(dest, jsonString);
        // Posted only after the write returns, so if writing throws, no success message appears.
        eventEngine.post(new ConsoleMessageEvent("Project model exported"));
    }

    private ModelDto composeModel() {
        ModelDto model = new ModelDto();

        model.project = project;
        model.entities = project.getEntities();
        model.enums = project.getEnums();
        model.baseProjectEntities = getBaseProjectEntities();
        model.views = project.getViews(false, true);
        model.restQueries = project.getRestQueries();
        // Services without a REST service, or whose REST service has no methods, are left out.
        model.restServices = project.getServices().stream()
                .filter(service -> service.getRestService() != null && service.getRestService().hasRestMethods())
                .map(Service::getRestService)
                .collect(Collectors.toList());

        return model;
    }

    private List<Entity> getBaseProjectEntities() {
        List<Entity> entities = new ArrayList<>();
        // Entities from every base project are appended in order; duplicates across base projects
        // are not removed.
        project.allBaseProjects().forEach(baseProject -> entities.addAll(baseProject.getSuitableEntities(project)));
        return entities;
    }
}
