/*
 * Identifies a view by entity class name, view name, entity and file path, and checks whether it
 * clashes with keys already taken.
 */
package com.telsaria.studio.backend.ed.views;

import com.telsaria.studio.common.model.Entity;

import java.util.Collection;
import java.util.Objects;

public class ViewKey {
    private String fqn;
    private String name;
    private Entity entity;
    private String path;

    public ViewKey(String fqn, String name, Entity entity, String path) {
        this.fqn = fqn;
        this.name = name;
        this.entity = entity;
        this.path = path;
    }

    public String getFqn() {
        return fqn;
    }

    public String getName() {
        return name;
    }

    public Entity getEntity() {
        return entity;
    }

    public String getPath() {
        return path;
    }

    /**
     * Matches another key only when fqn, name and entity are all equal (nulls count as equal) and
     * this path equals or begins with that key's path. A key at "views/a" clashes with one at
     * "views", but not the other way round.
     */
    public boolean conflictsWith(Collection<ViewKey> keys) {
        return keys.stream()
                .filter(k -> Objects.equals(k.fqn, fqn))
                .filter(k -> Objects.equals(k.name, name))
                .filter(k -> Objects.equals(k.entity, entity))
                .anyMatch(k -> path.equals(k.path) || path.startsWith(k.path));
    }

    /**
     * All four fields take part, so two keys that differ only in path are unequal even when
     * conflictsWith reports a clash between them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ViewKey viewKey = (ViewKey) o;
        return  Objects.equals(fqn, viewKey.fqn) &&
                Objects.equals(name, viewKey.name) &&
                Objects.equals(entity, viewKey.entity) &&
                Objects.equals(path, viewKey.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fqn, name, entity, path);
    }
}
