/*
 * Holds the settings for one entity: a show flag that defaults to true, include and exclude rule
 * lists, and two searchable strings. The entity is fixed at construction and alone decides
 * equality and hash, so two configs for the same entity are equal whatever their settings. The
 * constants name the keys these settings go under.
 */
package com.telsaria.studio.common.model;

import java.util.ArrayList;
import java.util.List;

public class EntityConfig {

    public static final String ENTITIES = "entities";
    public static final String ENTITY = "entity";
    public static final String CLASS = "class";
    public static final String FQN = "fqn";
    public static final String SHOW = "show";
    public static final String INCLUDE = "include";
    public static final String RE = "re";
    public static final String NAME = "name";
    public static final String EXCLUDE = "exclude";
    public static final String SEARCHABLES = "searchables";
    public static final String SEARCHABLE_IF = "searchableIf";

    private final Entity entity;

    private boolean show = true;
    /**
     * Both lists start empty, and the setters replace them with the caller's lists as is.
     */
    private List<Rule> includes = new ArrayList<>();
    private List<Rule> excludes = new ArrayList<>();
    private String searchable;
    private String searchableIf;

    public EntityConfig(Entity entity) {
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

    public void setIncludes(List<Rule> includes) {
        this.includes = includes;
    }

    public void setExcludes(List<Rule> excludes) {
        this.excludes = excludes;
    }

    public List<Rule> getIncludes() {
        return includes;
    }

    public List<Rule> getExcludes() {
        return excludes;
    }

    /**
     * Delegates to the entity, so a config built with a null entity throws NullPointerException
     * here, even though equals and hashCode accept null.
     */
    public String getFqn() {
        return entity.getFqn();
    }

    public Entity getEntity() {
        return entity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EntityConfig that = (EntityConfig) o;

        return entity != null ? entity.equals(that.entity) : that.entity == null;
    }

    @Override
    public int hashCode() {
        return entity != null ? entity.hashCode() : 0;
    }
}
