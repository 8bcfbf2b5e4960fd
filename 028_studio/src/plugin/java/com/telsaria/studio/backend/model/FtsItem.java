/*
 * Holds full-text-search settings for one entity: a show flag, lists of includes and excludes, and
 * searchable and searchableIf strings. The constants name the XML tags and attributes these
 * settings map to. An item's identity is its entity alone, because equals and hashCode ignore
 * every setting; two items for the same entity with different includes are therefore equal.
 * Include pairs a string value with an IncludeType that tells whether the value is a regular
 * expression or a property name. Its equality uses both parts.
 */
package com.telsaria.studio.backend.model;

import java.util.ArrayList;
import java.util.List;

public class FtsItem {
    public static final String ENTITIES_TAG = "entities";
    public static final String ENTITY_TAG = "entity";
    public static final String CLASS_ATTR = "class";
    public static final String FQN = "fqn";
    public static final String SHOW_ATTR = "show";
    public static final String INCLUDE_TAG = "include";
    public static final String RE_ATTR = "re";
    public static final String NAME_ATTR = "name";
    public static final String EXCLUDE_TAG = "exclude";
    public static final String SEARCHABLES_TAG = "searchables";
    public static final String SEARCHABLE_IF_TAG = "searchableIf";

    private final Entity entity;

    /**
     * New items are shown unless setShow(false) is called.
     */
    private boolean show = true;
    /**
     * Both lists start empty and mutable. The getters hand out these same lists, so callers can
     * edit them in place.
     */
    private List<Include> includes = new ArrayList<>();
    private List<Include> excludes = new ArrayList<>();
    private String searchable;
    private String searchableIf;

    public FtsItem(Entity entity) {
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
     * The list is stored as given, not copied, so later changes by the caller show up here.
     * Passing null makes getIncludes return null.
     */
    public void setIncludes(List<Include> includes) {
        this.includes = includes;
    }

    public void setExcludes(List<Include> excludes) {
        this.excludes = excludes;
    }

    public List<Include> getIncludes() {
        return includes;
    }

    public List<Include> getExcludes() {
        return excludes;
    }

    /**
     * Delegates to the entity and throws NullPointerException if the item was built with a null
     * entity.
     */
    public String getFqn() {
        return entity.getFqn();
    }

    public Entity getEntity() {
        return entity;
    }

    public static class Include {
        private String value;
        private IncludeType includeType;

        public Include(String value, IncludeType includeType) {
            this.value = value;
            this.includeType = includeType;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public IncludeType getIncludeType() {
            return includeType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FtsItem.Include include = (FtsItem.Include) o;

            // Values are compared null-safely: two null values are equal, and a null value never
            // equals a non-null one.
            if (value != null ? !value.equals(include.value) : include.value != null) return false;
            return includeType == include.includeType;
        }

        @Override
        public int hashCode() {
            int result = value != null ? value.hashCode() : 0;
            // Combines the value and type hashes with the usual 31 multiplier, matching the two
            // fields that equals compares.
            result = 31 * result + (includeType != null ? includeType.hashCode() : 0);
            return result;
        }
    }

    public enum IncludeType {
        RE("Regular expression"),
        NAME("Property");

        private final String presentation;

        IncludeType(String presentation) {
            this.presentation = presentation;
        }

        /**
         * Prints the label instead of the constant name; for example, RE prints as "Regular
         * expression".
         */
        @Override
        public String toString() {
            return presentation;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FtsItem ftsItem = (FtsItem) o;

        // Only the entity is compared, which keeps this consistent with hashCode.
        return entity != null ? entity.equals(ftsItem.entity) : ftsItem.entity == null;
    }

    @Override
    public int hashCode() {
        return entity != null ? entity.hashCode() : 0;
    }
}
