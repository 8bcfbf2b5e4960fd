/*
 * A read-only wrapper over a view property that wraps the related view, entity and nested
 * properties on demand, passing along the same project and parser. Each getter builds fresh
 * wrappers, and missing model parts come back as null.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class ReadOnlyProperty {
    private Project project;
    private JavaParser javaParser;
    private final View.Property property;

    public ReadOnlyProperty(Project project, JavaParser javaParser, View.Property property) {
        this.project = project;
        this.javaParser = javaParser;
        this.property = property;
    }

    public String getName() {
        return property.getName();
    }

    public ReadOnlyView getView() {
        // A property without a view yields null rather than an empty view.
        return property.getView() == null ? null : new ReadOnlyView(project, javaParser, property.getView());
    }

    public ReadOnlyEntity getEntity() {
        return property.getEntity() == null ? null : new ReadOnlyEntity(javaParser, property.getEntity());
    }

    public boolean isClass() {
        return property.isClass();
    }

    public Set<ReadOnlyProperty> getSubProperties() {
        // LinkedHashSet keeps insertion order: the properties of the attached view come first,
        // then the property's own sub-properties.
        Set<ReadOnlyProperty> subProperties = new LinkedHashSet<>();

        if (property.getView() != null) {
            subProperties.addAll(property.getView().getProperties().stream()
                    .map(p -> new ReadOnlyProperty(project, javaParser, p))
                    .collect(Collectors.toList()));
        }

        subProperties.addAll(property.getSubProperties().stream()
                .map(p -> new ReadOnlyProperty(project, javaParser, p))
                .collect(Collectors.toList()));

        return subProperties;
    }

    /**
     * Delegates the name lookup to the model and returns null when nothing matches.
     */
    public ReadOnlyProperty getSubProperty(String propertyName) {
        View.Property subProperty = property.getSubProperty(propertyName);
        return subProperty == null ? null : new ReadOnlyProperty(project, javaParser, subProperty);
    }
}
