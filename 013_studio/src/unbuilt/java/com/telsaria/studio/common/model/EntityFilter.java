/*
 * Per-entity filter settings: whether the entity is shown, name patterns to include and exclude,
 * and two searchable strings, with the string constants serving as keys for these settings.
 * Equality and hashing use only the wrapped entity. A set or map therefore keeps at most one
 * filter per entity, whatever its patterns or flags.
 */
package com.telsaria.studio.common.model;

import java.util.ArrayList;
import java.util.List;

public class EntityFilter {

    public static final String ENTITIES_KEY = "entities";
    public static final String ENTITY_KEY = "entity";
    public static final String CLASS_KEY = "class";
    public static final String FQN_KEY = "fqn";
    public static final String SHOW_KEY = "show";
    public static final String INCLUDE_KEY = "include";
    public static final String RE_KEY = "re";
    public static final String NAME_KEY = "name";
    public static final String EXCLUDE_KEY = "exclude";
    public static final String SEARCHABLES_KEY = "searchables";
    public static final String SEARCHABLE_IF_KEY = "searchableIf";

    private final ClassMetadata entity;
    /**
     * New filters start shown; only setShow turns that off.
     */
    private boolean show = true;
    private List<NamePattern> includes = new ArrayList<>();
    private List<NamePattern> excludes = new ArrayList<>();
    private String searchable;
    private String searchableIf;

    public EntityFilter(ClassMetadata entity) {
        this.entity = entity;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public String getSearchable() {
        return searchable;
    }

    public void setSearchable(String searchable) {
        this.searchable = searchable;
    }

    public String getSearchableIf() {
        return searchableIf;
    }

    public void setSearchableIf(String searchableIf) {
        this.searchableIf = searchableIf;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getIncludes;
     * setExcludes behaves the same way.
     */
    public void setIncludes(List<NamePattern> includes) {
        this.includes = includes;
    }

    public void setExcludes(List<NamePattern> excludes) {
        this.excludes = excludes;
    }

    public List<NamePattern> getIncludes() {
        return includes;
    }

    public List<NamePattern> getExcludes() {
        return excludes;
    }

    /**
     * Delegates to the entity, so a filter built with a null entity throws NullPointerException
     * here.
     */
    public String getFqn() {
        return entity.getFqn();
    }

    public ClassMetadata getEntity() {
        return entity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EntityFilter that = (EntityFilter) o;

        return entity != null ? entity.equals(that.entity) : that.entity == null;

    }

    @Override
    public int hashCode() {
        return entity != null ? entity.hashCode() : 0;
    }
}
