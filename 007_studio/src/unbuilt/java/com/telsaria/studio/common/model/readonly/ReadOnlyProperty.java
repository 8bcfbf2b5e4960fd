/*
 * Wraps a view property for read-only use, handing out wrapped views, entities and sub-properties
 * built anew on every call with the same project and parser.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.backend.parser.java.JavaSourceParser;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ViewProperty;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class ReadOnlyProperty {

    private Project project;
    private JavaSourceParser javaParser;
    private final ViewProperty property;

    public ReadOnlyProperty(Project project, JavaSourceParser javaParser, ViewProperty property) {
        this.project = project;
        this.javaParser = javaParser;
        this.property = property;
    }

    public String getName() {
        return property.getName();
    }

    /**
     * Returns null when no view is set; otherwise a fresh wrapper on each call.
     */
    public ReadOnlyView getView() {
        return property.getView() == null ? null : new ReadOnlyView(project, javaParser, property.getView());
    }

    public ReadOnlyEntity getEntity() {
        return property.getEntity() == null ? null : new ReadOnlyEntity(javaParser, property.getEntity());
    }

    public boolean isClass() {
        return property.isClass();
    }

    /**
     * View properties come first, then the property's own sub-properties, in insertion order.
     * ReadOnlyProperty does not override equals, so the set compares by identity and two entries
     * with the same name both stay.
     */
    public Set<ReadOnlyProperty> getSubProperties() {
        Set<ReadOnlyProperty> subProperties = new LinkedHashSet<>();

        if (property.getView() != null) {
            subProperties.addAll(property.getView().getProperties().stream()
                    .map(viewProperty -> new ReadOnlyProperty(project, javaParser, viewProperty))
                    .collect(Collectors.toList()));
        }

        subProperties.addAll(property.getSubProperties().stream()
                .map(viewProperty -> new ReadOnlyProperty(project, javaParser, viewProperty))
                .collect(Collectors.toList()));

        return subProperties;
    }

    @SuppressWarnings("unused")
    public ReadOnlyProperty getSubProperty(String name) {
        // Null when the property has no sub-property with this name.
        ViewProperty viewProperty = property.findSubProperty(name);
        return viewProperty == null ? null : new ReadOnlyProperty(project, javaParser, viewProperty);
    }
}
