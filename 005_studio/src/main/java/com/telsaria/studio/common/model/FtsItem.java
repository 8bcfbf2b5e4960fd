/*
 * Describes how one entity takes part in full-text search. It records whether the entity is shown,
 * which properties are included or excluded (each rule given by property name or by regular
 * expression), and searchable and searchableIf text. Items are equal by entity alone, so a lookup
 * in a list or set finds an item by its entity regardless of its other settings.
 */
package com.telsaria.studio.common.model;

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

    /**
     * Final and set only by the constructor; getFqn dereferences it and throws on a null entity,
     * while equals and hashCode accept null.
     */
    private final Entity entity;
    /**
     * Defaults to true, so a new item is shown until setShow(false) is called.
     */
    private boolean show = true;
    /**
     * Both lists start empty; the setters replace them by reference and the getters return the
     * live lists.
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

    public String getFqn() {
        return entity.getFqn();
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * One include or exclude rule: value is read as a property name or a regular expression
     * according to includeType. value can change after construction but the type cannot. Both take
     * part in equality, so changing value on an Include held in a hash set breaks lookup.
     */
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

            Include include = (Include) o;

            if (value != null ? !value.equals(include.value) : include.value != null) return false;
            // Enum constants are singletons, so == is an exact comparison here and also handles
            // null.
            return includeType == include.includeType;

        }

        @Override
        public int hashCode() {
            int result = value != null ? value.hashCode() : 0;
            result = 31 * result + (includeType != null ? includeType.hashCode() : 0);
            return result;
        }
    }

    public enum IncludeType {
        RE ("Regular expression"),
        NAME ("Property");

        private final String presentation;

        IncludeType(String presentation) {
            this.presentation = presentation;
        }


        /**
         * Prints the display label instead of the constant name, e.g. RE prints "Regular
         * expression"; code that needs "RE" must use name().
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

        // Only entity decides equality: two items for the same entity with different include lists
        // are equal, and hashCode follows the same rule.
        return entity != null ? entity.equals(ftsItem.entity) : ftsItem.entity == null;

    }

    @Override
    public int hashCode() {
        return entity != null ? entity.hashCode() : 0;
    }
}
