/*
 * Holds the database-first import state of one entity on top of the inherited Entity data: its
 * primary key columns, imported keys, dependent tables, per-attribute inheritance info and a set
 * of import statuses with optional descriptions. Statuses are kept in insertion order, and each
 * maps to a severity level that hasStatusWarn and hasStatusError scan to judge the whole entity.
 * Attributes flagged with the UNMAPPED_COLUMN additional property feed two paths:
 * fillDesignSupport lists their clear column names in the design-support JSON, and
 * removeUnmappedAttributes drops them from the attribute list. copyFrom rebuilds every collection
 * so that a copy can be edited apart from its source.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.dbfirst.ImportedKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

public class MappingEntity extends Entity {

    public static final String DEPENDENT_TABLES = "dependentTables";

    public static final String STATUS = "status";

    public static final String COLUMN_SQL_TYPE = "columnSqlType";

    public static final String COLUMN_VALUE = "columnValue";

    public static final String NEW_COLUMN = "newColumn";

    public static final String MAP_TO = "mapTo";

    public static final String UNMAPPED_COLUMN = "unmappedColumn";

    public static final String STANDARD_SCREENS = "standardScreens";

    /**
     * Severity scale for Status values; only WARN and ERROR are checked by the has-status methods,
     * and SUCCESSFUL statuses never make either of them true.
     */
    public enum StatusLevel {SUCCESSFUL, WARN, ERROR}

    /**
     * Each constant carries a fixed level, so adding a constant means choosing its level here,
     * which decides whether it counts as a warning or an error.
     */
    public enum Status {
        OK(StatusLevel.SUCCESSFUL),
        JOIN_TABLE(StatusLevel.SUCCESSFUL),
        PK_IS_IDENTITY(StatusLevel.WARN),
        MIGRATE_COMPOSITE_PRIMARY_KEY(StatusLevel.WARN),
        UNMAPPED_COLUMNS(StatusLevel.WARN),
        ADD_PK_CONSTRAINT_TO_ID_COLUMN(StatusLevel.WARN),
        CHOOSE_PK(StatusLevel.ERROR),
        COMPOSITE_PRIMARY_KEYS(StatusLevel.ERROR),
        UNSUPPORTED_PK_TYPE(StatusLevel.ERROR),
        INCORRECT_TYPE_SYSTEM_COLUMN(StatusLevel.ERROR),
        ID_COLUMN_IS_NOT_PK(StatusLevel.ERROR),
        DUPLICATE_TABLE_NAME(StatusLevel.ERROR),
        DUPLICATE_TABLE_NAME_FROM_BASE_PROJECT(StatusLevel.ERROR),
        RESERVED_DBMS_KEYWORD(StatusLevel.ERROR);

        private StatusLevel level;

        Status(StatusLevel level) {
            this.level = level;
        }

        @Nonnull
        public StatusLevel getLevel() {
            return level;
        }
    }

    public enum StandardScreensType {
        NONE("None"),
        BROWSER("Browser"),
        EDITOR("Editor"),
        BROWSER_AND_EDITOR("Browser and Editor"),
        SINGLE_SCREEN("Single screen");

        private String presentation;

        StandardScreensType(String presentation) {
            this.presentation = presentation;
        }

        @Override
        public String toString() {
            return presentation;
        }
    }

    /**
     * Returned live by its getter, so callers fill and edit this map directly.
     */
    private Map<String, InheritanceSystemAttrInfo> inheritanceSystemAttrInfoMap = new HashMap<>();

    /**
     * Column names of the primary key; the getter returns this set itself, not a copy.
     */
    private Set<String> primaryKeys = new HashSet<>();

    /**
     * Linked set, so tables keep the order they were first added in and a repeated name is stored
     * once.
     */
    private LinkedHashSet<String> dependentTables = new LinkedHashSet<>();

    /**
     * LinkedHashMap keeps statuses in the order first added, which is the order getStatus returns;
     * a null value means the status has no description.
     */
    private Map<Status, String> statusMap = new LinkedHashMap<>();

    private StandardScreensType standardScreensType;

    private Set<ImportedKey> importedKeys = new HashSet<>();

    private String pkName;

    private boolean viewType = false;

    public MappingEntity() {}

    public void setImportedKeys(Set<ImportedKey> importedKeys) {
        this.importedKeys = importedKeys;
    }

    public Set<ImportedKey> getImportedKeys() {
        return importedKeys;
    }

    public void setPkName(String pkName) {
        this.pkName = pkName;
    }

    public String getPkName() {
        return pkName;
    }

    public boolean isViewType() {
        return viewType;
    }

    public void setViewType(boolean viewType) {
        this.viewType = viewType;
    }

    /**
     * Collects the flagged attributes first and removes them afterwards, since removing inside the
     * for-each loop would break the iteration; any non-null UNMAPPED_COLUMN value counts as a
     * flag.
     */
    public void removeUnmappedAttributes() {
        final List<EntityAttribute> toRemove = new ArrayList<>();
        for (EntityAttribute attribute : attributes) {
            if (attribute.getAdditionalProperties().get(UNMAPPED_COLUMN) != null) {
                toRemove.add(attribute);
            }
        }
        attributes.removeAll(toRemove);
    }

    public Map<String, InheritanceSystemAttrInfo> getInheritanceSystemAttrInfoMap() {
        return inheritanceSystemAttrInfoMap;
    }

    public LinkedHashSet<String> getDependentTables() {
        return dependentTables;
    }

    public StandardScreensType getStandardScreensType() {
        return standardScreensType;
    }

    public void setStandardScreensType(StandardScreensType standardScreensType) {
        this.standardScreensType = standardScreensType;
    }

    /**
     * Returns a new list in insertion order, so changing it does not touch the stored statuses.
     */
    @Nonnull
    public List<Status> getStatus() {
        return new ArrayList<Status>(statusMap.keySet());
    }

    @Nullable
    public String getStatusDescription(Status s) {
        return statusMap.get(s);
    }

    /**
     * The first description wins: after addStatus(CHOOSE_PK, "a"), a later addStatus(CHOOSE_PK,
     * "b") is ignored and the description stays "a"; call removeStatus first to replace it.
     */
    public void addStatus(Status s, @Nullable String description) {
        if (!statusMap.containsKey(s)) {
            statusMap.put(s, description);
        }
    }

    public void addStatus(Status s) {
        addStatus(s, null);
    }

    public void removeStatus(Status s) {
        statusMap.remove(s);
    }

    public void removeAllStatus() {
        statusMap.clear();
    }

    /**
     * True as soon as one WARN-level status is present; for statuses {OK, UNMAPPED_COLUMNS} this
     * gives true while hasStatusError gives false.
     */
    public boolean hasStatusWarn() {
        for (Status s : statusMap.keySet()) {
            if (s.getLevel() == StatusLevel.WARN) {
                return true;
            }
        }
        return false;
    }

    public boolean hasStatusError() {
        for (Status s : statusMap.keySet()) {
            if (s.getLevel() == StatusLevel.ERROR) {
                return true;
            }
        }

        return false;
    }

    public Set<String> getPrimaryKeys() {
        return primaryKeys;
    }

    /**
     * Builds a new JSON object on each call and replaces the entity's design support with it, so
     * the result reflects only the current state.
     */
    public void fillDesignSupport() {
        // set designSupport json string into entity from its state
        JSONObject designSupport = new JSONObject();

        // imported entity
        designSupport.put("imported", true);

        // view entity
        if (isDbView()) {
            designSupport.put("dbView", true);
        }

        for (EntityAttribute attribute : getAttributes()) {
            if (attribute.getAdditionalProperties().get(UNMAPPED_COLUMN) != null) {
                // The array is created on the first unmapped attribute only, so the
                // "unmappedColumns" key is absent when no attribute is flagged; names are added in
                // attribute order.
                JSONArray unmappedColumns = designSupport.optJSONArray("unmappedColumns");
                if (unmappedColumns == null) {
                    unmappedColumns = new JSONArray();
                    designSupport.put("unmappedColumns", unmappedColumns);
                }
                unmappedColumns.put(attribute.getClearDbColumn());
            }
        }

        setDesignSupport(designSupport);
    }

    /**
     * The cast relies on the inherited copyFrom returning this MappingEntity; the fields below are
     * then replaced with new collections so later edits to the copy do not reach other.
     */
    public MappingEntity copyFrom(MappingEntity other) {
        MappingEntity thisEntity = (MappingEntity) super.copyFrom(other);

        thisEntity.dependentTables = new LinkedHashSet<>();
        thisEntity.dependentTables.addAll(other.dependentTables);

        thisEntity.primaryKeys = new HashSet<>();
        thisEntity.primaryKeys.addAll(other.primaryKeys);

        thisEntity.statusMap = new LinkedHashMap<>();
        for (Map.Entry<Status, String> entry : other.statusMap.entrySet()) {
            thisEntity.statusMap.put(entry.getKey(), entry.getValue());
        }

        // Each InheritanceSystemAttrInfo is rebuilt with its copy constructor, while the
        // ImportedKey objects further down are put into the new set as the same references.
        thisEntity.inheritanceSystemAttrInfoMap = new HashMap<>();
        for (Map.Entry<String, InheritanceSystemAttrInfo> entry : other.inheritanceSystemAttrInfoMap.entrySet()) {
            thisEntity.inheritanceSystemAttrInfoMap.put(entry.getKey(), new InheritanceSystemAttrInfo(entry.getValue()));
        }

        thisEntity.standardScreensType = other.standardScreensType;
        thisEntity.viewType = other.viewType;

        thisEntity.importedKeys = new HashSet<>();
        thisEntity.importedKeys.addAll(other.importedKeys);
        thisEntity.pkName = other.pkName;

        return thisEntity;
    }
}
