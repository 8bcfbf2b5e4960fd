/*
 * Wraps a view property for read-only use. Each call builds new wrappers for its view, entity and
 * sub-properties, and passes the same project and parser down to them. A null view or entity gives
 * null rather than a wrapper.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.backend.ast.printer.JavaParser;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ViewProperty;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class ReadOnlyProperty {
    private Project project;

    private JavaParser javaParser;

    private final ViewProperty property;

    public ReadOnlyProperty(Project project, JavaParser javaParser, ViewProperty property) {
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

    /**
     * Lists the nested view's properties first, then the property's own sub-properties; the linked
     * set keeps that insertion order.
     */
    public Set<ReadOnlyProperty> getSubProperties() {
        Set<ReadOnlyProperty> subProps = new LinkedHashSet<>();
        if (property.getView() != null) {
            subProps.addAll(property.getView().getProperties().stream()
                    .map(prop -> new ReadOnlyProperty(project, javaParser, prop))
                    .collect(Collectors.toList()));
        }
        subProps.addAll(property.getSubProperties().stream()
                .map(prop -> new ReadOnlyProperty(project, javaParser, prop))
                .collect(Collectors.toList()));
        return subProps;
    }

    public ReadOnlyProperty getSubProperty(String name) {
        // Hands the name lookup to the wrapped property and gives null when that lookup finds
        // nothing.
        ViewProperty subProperty = property.findSubProperty(name);
        return subProperty == null ? null : new ReadOnlyProperty(project, javaParser, subProperty);
    }

}
