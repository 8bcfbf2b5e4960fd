/*
 * Builds a snapshot of the Studio project model and writes it to a file as JSON produced by the
 * Gson from ProjectExportUtils. The snapshot holds project settings, entities, enums, base-project
 * entities, REST queries, views and REST services. exportModel composes the model first and then
 * serializes it. Composition always runs inside a read action. On the event dispatch thread it
 * runs under a cancellable modal progress task, which is cancelled while the project is in dumb
 * mode. Each list is sorted before it is returned, so repeated exports of an unchanged project
 * list items in the same order.
 */
package com.telsaria.studio.backend.export;

import com.telsaria.studio.backend.export.dto.ModelDto;
import com.telsaria.studio.backend.export.dto.RestMethodDto;
import com.telsaria.studio.backend.export.dto.RestServiceDto;
import com.telsaria.studio.backend.export.dto.StudioProjectDto;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.RestQuery;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.rest.RestServiceParser;
import com.telsaria.studio.backend.util.StudioFiles;
import com.telsaria.studio.backend.util.intellij.CubaModule;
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

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ProjectModelExporter {

    private StudioProject studioProject;

    private Project ideaProject;

    public ProjectModelExporter(Project ideaProject) {
        this.studioProject = StudioProject.getInstance(ideaProject);
        this.ideaProject = ideaProject;
    }

    public static ProjectModelExporter getInstance(Project ideaProject) {
        return ServiceManager.getService(ideaProject, ProjectModelExporter.class);
    }

    /**
     * Passes no credentials, so doComposeModel reads both of them from the web module's app
     * properties.
     */
    public void exportModel(Path path) {
        exportModel(path, null, null);
    }

    public void exportModel(Path path, @Nullable String clientId, @Nullable String clientSecret) {
        final ModelDto model = composeModel(clientId, clientSecret);
        StudioFiles.writeString(
                path,
                ProjectExportUtils.createGson(ideaProject).toJson(model)
        );
    }

    private ModelDto composeModel(@Nullable String clientId, @Nullable String clientSecret) {
        ModelDto modelDto;
        // On the event dispatch thread the work runs as a synchronous progress task, and the true
        // argument lets the user cancel it.
        if (ApplicationManager.getApplication().isDispatchThread()) {
            modelDto = ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
                return ReadAction.compute(() -> {
                    // While the project is in dumb mode, index-based lookups are not available, so
                    // the task is aborted instead of building a model.
                    if (DumbService.isDumb(ideaProject)) {
                        throw new ProcessCanceledException();
                    }
                    return doComposeModel(clientId, clientSecret);
                });
            }, "Composing Model", true, ideaProject);
        } else {
            // Off the dispatch thread only read access is taken, and dumb mode is not checked.
            modelDto = ReadAction.compute(() -> doComposeModel(clientId, clientSecret));
        }
        return modelDto;
    }

    @NotNull
    private ModelDto doComposeModel(@Nullable String clientId, @Nullable String clientSecret) {
        ModelDto model = new ModelDto();

        final AppPropertiesFacade appPropertiesFacade = AppPropertiesFacade.getInstance(ideaProject);

        // Credentials are treated as a pair: if either one is blank, both are replaced from the
        // properties. For example, id "abc" with a blank secret still reads both
        // cuba.rest.client.id and cuba.rest.client.secret.
        if (StringUtils.isBlank(clientId) || StringUtils.isBlank(clientSecret)) {
            clientId = appPropertiesFacade.getProperty(CubaModule.WEB, "cuba.rest.client.id");
            clientSecret = appPropertiesFacade.getProperty(CubaModule.WEB, "cuba.rest.client.secret");
        }

        model.project = new StudioProjectDto(studioProject, clientId, clientSecret);

        //entities
        model.entities = studioProject.getProjectEntities();
        // Entities, enums and base-project entities are ordered by fully qualified name.
        model.entities.sort(Comparator.comparing(Datatype::getFqn));
        //enums
        model.enums = studioProject.getEnums();
        model.enums.sort(Comparator.comparing(com.telsaria.studio.backend.model.Enum::getFqn));
        //base project entities
        model.baseProjectEntities = getBaseProjectEntities();
        model.baseProjectEntities.sort(Comparator.comparing(Datatype::getFqn));
        //rest queries
        model.restQueries = studioProject.getRestQueries();
        // Queries are ordered by the FQN of their entity and then by name, so queries that share a
        // name but belong to different entities are grouped by entity.
        model.restQueries.sort(Comparator.comparing((RestQuery obj) -> obj.getEntity().getFqn()).thenComparing(RestQuery::getName));
        //views
        model.views = studioProject.getViews(false, true);
        model.views.sort(Comparator.comparing((View v) -> v.getEntity().getFqn()).thenComparing(View::getName));

        //rest services
        studioProject.getServices().forEach(service -> {
            service.getRestServices().forEach(restService -> {
                // A REST service with no methods is skipped. A name that an earlier service
                // already added is also skipped, so the first service met with that name wins.
                if (restService.hasRestMethods() &&
                        model.restServices.stream().noneMatch(r -> r.getName().equals(restService.getName()))) {
                    RestServiceDto restServiceDto = new RestServiceDto(restService.getName());
                    restService.getMethods().forEach(restMethod -> {
                        RestMethodDto restMethodDto = new RestMethodDto(restMethod);
                        // The return type comes from any PSI method of the service interface that
                        // conforms to the REST method. If none conforms, returnType is left
                        // untouched. A conforming method with no return type sets it to null.
                        Stream.of(service.getInterfaceClass().getMethods())
                                .filter(method -> RestServiceParser.getInstance(ideaProject).isRestMethodConformsPsi(restMethod, method))
                                .findAny()
                                .ifPresent(method -> restMethodDto.returnType = (method.getReturnType() != null) ?
                                        method.getReturnType().getCanonicalText() :
                                        null);
                        restServiceDto.methods.add(restMethodDto);
                    });
                    model.restServices.add(restServiceDto);
                }
            });
        });
        // Sorting waits until collection ends, because the duplicate check above depends on the
        // order in which services were met.
        model.restServices.sort(Comparator.comparing(RestServiceDto::getName));
        model.restServices.forEach(restService ->
                restService.getMethods().sort(Comparator.comparing(RestMethodDto::getName))
        );
        return model;
    }

    /**
     * Joins the entities each base project reports as suitable for this project. An entity
     * returned by two base projects appears twice, and the caller sorts the result.
     */
    private List<Entity> getBaseProjectEntities() {
        List<Entity> result = new ArrayList<>();
        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            result.addAll(baseProject.getSuitableEntities(studioProject));
        }
        return result;
    }
}
