/*
 * Wraps a view property for read-only navigation to its view, entity and nested properties. It
 * carries the project and parser along, so each wrapper it creates can navigate the same way.
 * Every call builds new wrappers rather than caching them.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.backend.javaparse.JavaSourceEditor;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ViewProperty;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class ReadOnlyProperty {

    private Project project;
    private JavaSourceEditor javaParser;

    private final ViewProperty property;

    public ReadOnlyProperty(Project project, JavaSourceEditor javaParser, ViewProperty property) {
        this.project = project;
        this.javaParser = javaParser;
        this.property = property;
    }

    public String getName() {
        return property.getName();
    }

    public ReadOnlyView getView() {
        return property.getView() == null ? null : new ReadOnlyView(project, javaParser, property.getView());
    }

    public ReadOnlyEntity getEntity() {
        return property.getEntity() == null ? null : new ReadOnlyEntity(javaParser, property.getEntity());
    }

    public boolean isClass() {
        return property.isClass();
    }

    public Set<ReadOnlyProperty> getSubProperties() {
        // The LinkedHashSet keeps insertion order, so the referenced view's properties come first,
        // then the property's own sub-properties. ReadOnlyProperty does not override equals, so
        // each new wrapper is distinct and nothing is dropped as a duplicate.
        Set<ReadOnlyProperty> st = new LinkedHashSet<>();

        if (property.getView() != null) {
            st.addAll(
                    property.getView().getProperties().stream()
                            .map(p -> new ReadOnlyProperty(project, javaParser, p))
                            .collect(Collectors.toList())
            );
        }
        st.addAll(
                property.getSubProperties().stream()
                        .map(p -> new ReadOnlyProperty(project, javaParser, p))
                        .collect(Collectors.toList())
        );
        return st;
    }

    public ReadOnlyProperty getSubProperty(String name) {
        ViewProperty subProperty = property.findSubProperty(name);
        // Returns null when findSubProperty on the wrapped property finds nothing under that name.
        return subProperty == null ? null : new ReadOnlyProperty(project, javaParser, subProperty);
    }
}
