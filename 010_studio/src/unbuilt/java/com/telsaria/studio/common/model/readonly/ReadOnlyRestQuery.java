/*
 * Wraps a query configuration for read-only use. It exposes the name, the JPQL text and the
 * parameters, and builds wrappers for the entity and the view with the stored project and parser.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.backend.ast.printer.JavaParser;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.QueryConfig;

import java.util.List;
import java.util.stream.Collectors;

public class ReadOnlyRestQuery {

    private Project project;
    private JavaParser javaParser;
    private final QueryConfig restQuery;

    public ReadOnlyRestQuery(Project project, JavaParser javaParser, QueryConfig restQuery) {
        this.project = project;
        this.javaParser = javaParser;
        this.restQuery = restQuery;
    }

    public String getName() {
        return restQuery.getName();
    }

    public ReadOnlyEntity getEntity() {
        return new ReadOnlyEntity(javaParser, restQuery.getEntity());
    }

    public ReadOnlyView getView() {
        return new ReadOnlyView(project, javaParser, restQuery.getView());
    }

    public String getJpql() {
        return restQuery.getJpql();
    }

    /**
     * Each call wraps the query's parameters anew, keeping their order.
     */
    public List<ReadOnlyRestParam> getParams() {
        return restQuery.getParams().stream()
                .map(ReadOnlyRestParam::new)
                .collect(Collectors.toList());
    }
}
