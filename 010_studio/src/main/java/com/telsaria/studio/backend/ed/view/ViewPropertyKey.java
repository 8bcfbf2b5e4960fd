/*
 * Value key for a view property built from name, view name, entity and path; equals and hashCode
 * use all four fields, so keys work in hash sets, and hasTooManyDuplicates counts near matches to
 * stop runaway recursion during property expansion.
 */
package com.telsaria.studio.backend.ed.view;

import com.telsaria.studio.common.model.Entity;

import java.util.Collection;
import java.util.Objects;

public class ViewPropertyKey {
    private String name;
    private String viewName;
    private Entity entity;
    private String path;

    public ViewPropertyKey(String name, String viewName, Entity entity, String path) {
        this.name = name;
        this.viewName = viewName;
        this.entity = entity;
        this.path = path;
    }

    public String getName() {
        return name;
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
     * Counts keys with the same name, view name and entity whose path equals this path or is a
     * prefix of it, including this key if it is present. Example: keys with paths a, a.b and a.b.c
     * all match a key with path a.b.c.
     */
    public boolean hasTooManyDuplicates(Collection<ViewPropertyKey> allProperties) {
        long duplicatesCount = allProperties.stream()
            .filter(p -> Objects.equals(p.name, this.name))
            .filter(p -> Objects.equals(p.viewName, this.viewName))
            .filter(p -> Objects.equals(p.entity, this.entity))
            .filter(p -> Objects.equals(this.path, p.path)
                || this.path != null && p.path != null && this.path.startsWith(p.path))
            .count();

        // Only 33 or more matches return true.
        return duplicatesCount > 32;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ViewPropertyKey viewPropertyKey = (ViewPropertyKey) o;
        return Objects.equals(name, viewPropertyKey.name) &&
            Objects.equals(viewName, viewPropertyKey.viewName) &&
            Objects.equals(entity, viewPropertyKey.entity) &&
            Objects.equals(path, viewPropertyKey.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, viewName, entity, path);
    }
}
