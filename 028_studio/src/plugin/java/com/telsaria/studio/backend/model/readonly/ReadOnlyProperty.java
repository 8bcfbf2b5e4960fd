/*
 * Wraps a view Property together with the project, so that navigation returns further read-only
 * wrappers. The property's view, its entity and its sub-properties each come back as new
 * ReadOnlyView, ReadOnlyEntity or ReadOnlyProperty objects, built on every call.
 */
package com.telsaria.studio.backend.model.readonly;

import com.telsaria.studio.backend.model.View.Property;
import com.intellij.openapi.project.Project;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class ReadOnlyProperty {
    private final Property property;
    private Project project;

    public ReadOnlyProperty(Project project, Property property) {
        this.project = project;
        this.property = property;
    }

    public String getName() {
        return property.getName();
    }

    public ReadOnlyView getView() {
        return property.getView() == null ? null : new ReadOnlyView(project, property.getView());
    }

    public ReadOnlyEntity getEntity() {
        return property.getEntity() == null ? null : new ReadOnlyEntity(project, property.getEntity());
    }

    public boolean isClass() {
        return property.isClass();
    }

    /**
     * Gathers the attached view's properties first and then the property's own sub-properties,
     * keeping that order in a LinkedHashSet; ReadOnlyProperty does not override equals, so
     * wrappers compare by identity and no entries are merged.
     */
    public Set<ReadOnlyProperty> getSubProperties() {
        Set<ReadOnlyProperty> subProperties = new LinkedHashSet<>();
        if (property.getView() != null) {
            subProperties.addAll(property.getView().getProperties().stream()
                    .map(p -> new ReadOnlyProperty(project, p))
                    .collect(Collectors.toList()));
        }
        subProperties.addAll(property.getSubProperties().stream()
                .map(p -> new ReadOnlyProperty(project, p))
                .collect(Collectors.toList()));

        return subProperties;
    }

    public ReadOnlyProperty getSubProperty(String name) {
        // Null when no sub-property has that name.
        Property subProperty = property.getSubProperty(name);
        return subProperty == null ? null : new ReadOnlyProperty(project, subProperty);
    }
}
