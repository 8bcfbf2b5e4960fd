/*
 * Read-only view of a REST query that exposes its name, its JPQL text and its parameters, and
 * wraps its entity and view with the project into ReadOnlyEntity and ReadOnlyView.
 */
package com.telsaria.studio.backend.model.readonly;

import com.telsaria.studio.backend.model.RestQuery;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.stream.Collectors;

public class ReadOnlyRestQuery {

    private Project project;
    private final RestQuery restQuery;

    public ReadOnlyRestQuery(Project project, RestQuery restQuery) {
        this.project = project;
        this.restQuery = restQuery;
    }

    public String getName() {
        return restQuery.getName();
    }

    /**
     * Builds a new wrapper on every call, and each ReadOnlyEntity construction repeats the PSI
     * class lookup for the entity.
     */
    public ReadOnlyEntity getEntity() {
        return new ReadOnlyEntity(project, restQuery.getEntity());
    }

    public ReadOnlyView getView() {
        return new ReadOnlyView(project, restQuery.getView());
    }

    public String getJpql() {
        return restQuery.getJpql();
    }

    public List<ReadOnlyRestParam> getParams() {
        return restQuery.getParams().stream().map(ReadOnlyRestParam::new).collect(Collectors.toList());
    }
}
