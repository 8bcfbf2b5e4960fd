/*
 * Identifies one step of a walk through nested view properties by property name, view name, entity
 * and dotted path. It detects runaway nesting by counting earlier steps with the same name, view
 * and entity whose path equals or prefixes this one's. Equality and hash use all four fields, so a
 * HashSet of visited steps holds each step once, and the count rises only as paths grow deeper.
 */
package com.telsaria.studio.backend.view;

import com.telsaria.studio.backend.exceptions.CyclicViewReferenceException;
import com.telsaria.studio.backend.model.Entity;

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
        return this.propertyName;
    }

    public String getViewName() {
        return this.viewName;
    }

    public Entity getEntity() {
        return this.entity;
    }

    public String getPath() {
        return this.path;
    }

    /**
     * Returns true only when more than 32 entries match, and a null path matches only another null
     * path. For example, with path a.b.a, stored paths a and a.b both count as prefixes.
     */
    public boolean hasCyclicReference(Collection<ViewInfo> viewInfos) {
        return 32L < viewInfos.stream()
                .filter((viewInfo) -> Objects.equals(viewInfo.propertyName, this.propertyName))
                .filter((viewInfo) -> Objects.equals(viewInfo.viewName, this.viewName))
                .filter((viewInfo) -> Objects.equals(viewInfo.entity, this.entity))
                .filter((viewInfo) -> Objects.equals(this.path, viewInfo.path) || this.path != null && viewInfo.path != null && this.path.startsWith(viewInfo.path))
                .count();
    }

    /**
     * Throws CyclicViewReferenceException, carrying this entry, when hasCyclicReference finds a
     * cycle among the visited entries.
     */
    public void checkCyclicReference(Collection<ViewInfo> viewInfos) {
        if (hasCyclicReference(viewInfos)) {
            throw new CyclicViewReferenceException(this);
        }
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass comparison means a subclass instance never equals a plain ViewInfo.
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        ViewInfo viewInfo = (ViewInfo) o;
        return Objects.equals(this.propertyName, viewInfo.propertyName) && Objects.equals(this.viewName, viewInfo.viewName) && Objects.equals(this.entity, viewInfo.entity) && Objects.equals(this.path, viewInfo.path);
    }

    public int hashCode() {
        return Objects.hash(this.propertyName, this.viewName, this.entity, this.path);
    }
}
