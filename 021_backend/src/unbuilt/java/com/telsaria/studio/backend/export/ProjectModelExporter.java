/*
 * Builds a snapshot of the studio project's model and writes it to a file as JSON. exportModel
 * composes the model, serializes it with the Gson built for the IDE project, and writes the string
 * to the given path. On the UI thread, composition runs in a modal, cancellable progress task
 * under a read action. On other threads it runs directly. Every list in the snapshot is sorted by
 * name or fully qualified name, so the output order is stable between runs.
 */
package com.telsaria.studio.backend.export;

import com.google.gson.Gson;
import com.telsaria.studio.backend.export.dto.ModelDto;
import com.telsaria.studio.backend.export.dto.RestMethodDto;
import com.telsaria.studio.backend.export.dto.RestServiceDto;
import com.telsaria.studio.backend.export.dto.StudioProjectDto;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.RestQuery;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.rest.RestServiceParser;
import com.telsaria.studio.backend.util.StudioFiles;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class ProjectModelExporter {

    private StudioProject studioProject;
    private Project ideaProject;

    /**
     * Looks up the studio project once at construction, and every export reuses both fields.
     */
    public ProjectModelExporter(Project ideaProject) {
        this.studioProject = StudioProject.getInstance(ideaProject);
        this.ideaProject = ideaProject;
    }

    public static ProjectModelExporter getInstance(Project project) {
        return ServiceManager.getService(project, ProjectModelExporter.class);
    }

    public void exportModel(Path path) {
        ModelDto modelDto = composeModel();
        Gson gson = ProjectExportUtils.createGson(ideaProject);
        String json = gson.toJson(modelDto);
        StudioFiles.writeString(path, json);
    }

    private ModelDto composeModel() {
        // On the UI thread the work moves to a background progress task holding a read lock. While
        // the IDE is indexing (dumb mode), the task is cancelled instead of reading incomplete
        // data.
        if (ApplicationManager.getApplication().isDispatchThread()) {
            return ProgressManager.getInstance().runProcessWithProgressSynchronously(() ->
                    ReadAction.compute(() -> {
                        if (DumbService.isDumb(ideaProject)) {
                            throw new ProcessCanceledException();
                        }
                        return doComposeModel();
                    }), "Composing Model", true, ideaProject);

        } else {
            return doComposeModel();
        }
    }

    @NotNull
    private ModelDto doComposeModel() {
        ModelDto modelDto = new ModelDto();
        modelDto.project = new StudioProjectDto(studioProject);
        modelDto.entities = studioProject.getEntities();
        // Sorting by fully qualified name makes the JSON order independent of the order in which
        // the project returns entities.
        modelDto.entities.sort(Comparator.comparing(Datatype::getFqn));
        modelDto.enums = studioProject.getEnums();
        modelDto.enums.sort(Comparator.comparing(com.telsaria.studio.backend.model.Enum::getFqn));
        modelDto.baseProjectEntities = getBaseProjectEntities();
        modelDto.baseProjectEntities.sort(Comparator.comparing(Datatype::getFqn));
        modelDto.restQueries = studioProject.getRestQueries();
        // Queries are ordered by their entity's fqn and then by name. For example, queries
        // (b.Order, all) and (a.Customer, x) come out with Customer first.
        modelDto.restQueries.sort(Comparator.comparing((RestQuery it) -> it.getEntity().getFqn()).thenComparing(RestQuery::getName));
        modelDto.views = studioProject.getViews(false, true);
        modelDto.views.sort(Comparator.comparing((View it) -> it.getEntity().getFqn()).thenComparing(View::getName));

        // Services are walked in the project's order. A REST service whose name is already
        // exported is skipped, so the first service to declare a name wins. REST services without
        // methods are left out.
        studioProject.getServices().forEach(service -> {
            service.getRestServices().forEach(restService -> {
                if (restService.hasRestMethods()
                        && modelDto.restServices.stream().noneMatch(it -> it.getName().equals(restService.getName()))) {
                    final RestServiceDto restServiceDto = new RestServiceDto(restService.getName());
                    restService.getMethods().forEach(restMethod -> {
                        RestMethodDto restMethodDto = new RestMethodDto(restMethod);
                        // The return type comes from the first interface method that the parser
                        // matches to this REST method. A null PSI return type becomes null, and
                        // with no match returnType keeps its default.
                        Stream.of(service.getInterfaceClass().getMethods())
                                .filter(psiMethod -> RestServiceParser.getInstance(ideaProject).isRestMethodConformsPsi(restMethod, psiMethod))
                                .findAny()
                                .ifPresent(psiMethod ->
                                        restMethodDto.returnType = psiMethod.getReturnType() != null ?
                                                psiMethod.getReturnType().getCanonicalText() : null);
                        restServiceDto.methods.add(restMethodDto);
                    });

                    modelDto.restServices.add(restServiceDto);
                }
            });
        });
        // Services are sorted by name, and each service's methods by method name, only after all
        // are collected, because insertion order follows service discovery.
        modelDto.restServices.sort(Comparator.comparing(RestServiceDto::getName));
        modelDto.restServices.forEach(it -> it.getMethods().sort(Comparator.comparing(RestMethodDto::getName)));

        return modelDto;
    }

    /**
     * Collects the entities that each base project reports as suitable for this project,
     * concatenated in base-project order; duplicates across base projects are not removed.
     */
    private List<Entity> getBaseProjectEntities() {
        List<Entity> entities = new ArrayList<>();
        for (BaseProject project : studioProject.allBaseProjects()) {
            entities.addAll(project.getSuitableEntities(studioProject));
        }
        return entities;
    }
}
