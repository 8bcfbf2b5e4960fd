/*
 * A read-only wrapper over a REST query that exposes its name and JPQL text. On each call it wraps
 * the query's entity, view and parameters in new read-only objects that share the same project and
 * parser.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestQuery;

import java.util.List;
import java.util.stream.Collectors;

public class ReadOnlyRestQuery {
    private Project project;
    private JavaParser javaParser;
    private final RestQuery restQuery;

    public ReadOnlyRestQuery(Project project, JavaParser javaParser, RestQuery restQuery) {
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

    public List<ReadOnlyRestParam> getParams() {
        // Returns a new list on each call, so changes to it do not reach the query's parameter
        // list.
        return restQuery.getParams().stream().map(ReadOnlyRestParam::new).collect(Collectors.toList());
    }

}
