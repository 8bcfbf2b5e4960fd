/*
 * Gathers a project's entities, enums, views, REST queries and REST services into a ModelDto. It
 * writes that DTO as JSON to a file with the Gson from ProjectExportUtils, then posts a
 * notification on the event hub. The project and the hub are fixed at construction and read on
 * every export.
 */
package com.telsaria.studio.backend.export;

import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.export.dto.ModelDto;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.events.NamedHolder;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.BeanDefinition;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ProjectModelExporter {

    private Project project;

    private EventHub eventEngine;

    public ProjectModelExporter(Project project, EventHub eventEngine) {
        this.project = project;
        this.eventEngine = eventEngine;
    }

    public void exportModel(Path path) {
        ModelDto dto = composeModel();
        FileUtils2.writeToFile(path, ProjectExportUtils.createGson(project).toJson(dto));

        // The event is posted only after writeToFile returns, so listeners hear of the export
        // after the file write has run.
        eventEngine.post(new NamedHolder("Project model exported"));
    }

    private ModelDto composeModel() {
        ModelDto dto = new ModelDto();
        dto.project = project;
        dto.entities = project.getEntities();
        dto.enums = project.getEnums();
        dto.baseProjectEntities = getBaseProjectEntities();
        dto.views = project.collectViews(false, true);
        dto.restQueries = project.getRestQueries();
        // Only bean definitions whose REST service exists and reports REST methods are kept, so a
        // service without any REST methods is left out of the export.
        dto.restServices = project.getServices().stream()
                .filter(beanDefinition -> beanDefinition.getRestService() != null && beanDefinition.getRestService().hasRestMethods())
                .map(BeanDefinition::getRestService)
                .collect(Collectors.toList());

        return dto;
    }

    private List<Entity> getBaseProjectEntities() {
        List<Entity> baseProjectEntities = new ArrayList<>();
        // The lambda parameter shadows the field, so this.project is needed to pass the exported
        // project. Entities from every project are appended in order, and nothing removes
        // duplicates.
        project.getAllProjects().forEach(project ->
                baseProjectEntities.addAll(project.getEntitiesForDataStores(this.project))
        );
        return baseProjectEntities;
    }
}
