/*
 * Identifies one visit of a view property during view population by its property name, view name,
 * entity and path. Instances are collected in a set while a property tree is resolved.
 * hasCyclicReference compares a new visit against that set, and equals and hashCode use the same
 * four fields so identical visits collapse into one entry.
 */
package com.telsaria.studio.backend.ed.view;

import com.telsaria.studio.common.model.Entity;

import java.util.Collection;
import java.util.Objects;

public class ViewInfo {
    private String propertyName;
    private String viewName;
    private Entity entity;
    private String path;

    public ViewInfo(String propertyName, String viewName, Entity entity, String path) {
        this.propertyName = propertyName;
        this.viewName = viewName;
        this.entity = entity;
        this.path = path;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getViewName() {
        return viewName;
    }

    public Entity getEntity() {
        return entity;
    }

    public String getPath() {
        return path;
    }

    /**
     * A visited entry counts when the name, view name and entity all match and its path is equal
     * to this path or a prefix of it, such as "a" against "a.b.a". Only more than 32 such entries
     * mark a cycle, so deep but finite repetition is still allowed.
     */
    public boolean hasCyclicReference(Collection<ViewInfo> visited) {
        long count = visited.stream()
                .filter(other -> Objects.equals(other.propertyName, propertyName))
                .filter(other -> Objects.equals(other.viewName, viewName))
                .filter(other -> Objects.equals(other.entity, entity))
                .filter(other -> Objects.equals(path, other.path) || (path != null && other.path != null && path.startsWith(other.path)))
                .count();
        return count > 32;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ViewInfo viewInfo = (ViewInfo) o;
        return Objects.equals(propertyName, viewInfo.propertyName) &&
                Objects.equals(viewName, viewInfo.viewName) &&
                Objects.equals(entity, viewInfo.entity) &&
                Objects.equals(path, viewInfo.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(propertyName, viewName, entity, path);
    }
}
