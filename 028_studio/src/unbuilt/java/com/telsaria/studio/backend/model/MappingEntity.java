/*
 * Describes how a database table maps onto an entity: statuses with optional descriptions,
 * dependent tables, primary keys, imported keys, inheritance info, the chosen standard screens and
 * a save callback. Attributes whose additional properties hold a non-null UNMAPPED_COLUMN entry
 * are treated as unmapped. fillDesignSupport writes them into the design-support JSON, and
 * removeUnmappedAttributes deletes them. Call order matters: after removal, fillDesignSupport
 * finds no unmapped columns. copyFrom rebuilds every collection, so changes to a copy's
 * collections do not reach the source.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.dbfirst.ImportedKey;

import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * DTO for table mapping
 */
public class MappingEntity extends EntityModel {

    public static final String DEPENDENT_TABLES = "dependentTables";
    public static final String STATUS = "status";
    public static final String COLUMN_SQL_TYPE = "columnSqlType";
    public static final String COLUMN_VALUE = "columnValue";
    // Determines if the column should be created
    public static final String NEW_COLUMN = "newColumn";
    // Mapping column name
    public static final String MAP_TO = "mapTo";
    /**
     * Used as a key in each attribute's additional properties; a non-null value there marks the
     * attribute as unmapped.
     */
    public static final String UNMAPPED_COLUMN = "unmappedColumn";
    public static final String STANDARD_SCREENS = "standardScreens";

    /**
     * Insertion order of table names is kept, and the getter hands out this live set.
     */
    private LinkedHashSet<String> dependentTables = new LinkedHashSet<>();

    private Set<String> primaryKeys = new HashSet<>();
    /**
     * Insertion-ordered so getStatus lists statuses in the order they were first added; a
     * description may be null.
     */
    private Map<Status, String> statusMap = new LinkedHashMap<>();
    private StandardScreensType standardScreensType;

    private Map<String, InheritanceSystemAttrInfo> inheritanceSystemAttrInfoMap = new HashMap<>();

    private Set<ImportedKey> importedKeys = new HashSet<>();

    private String pkName;

    /**
     * Stored and passed to copies as the same object; nothing in this class runs it.
     */
    private Runnable saveModelAction;

    public MappingEntity() {
        super();
    }

    /**
     * Fills the new instance by running copyFrom with the given entity.
     */
    public MappingEntity(MappingEntity entity) {
        copyFrom(entity);
    }

    public void removeUnmappedAttributes() {
        // Matches are collected first and removed afterwards, because removing from the list while
        // iterating over it would fail.
        List<EntityAttribute> attributesToDelete = new ArrayList<>();
        for (EntityAttribute attr : attributes) {
            if (attr.getAdditionalProperties().get(UNMAPPED_COLUMN) != null) {
                attributesToDelete.add(attr);
            }
        }
        attributes.removeAll(attributesToDelete);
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

    @Nonnull
    public List<Status> getStatus() {
        // Returns a fresh list in insertion order, so changing it does not change the stored
        // statuses.
        return new ArrayList<>(statusMap.keySet());
    }

    @Nullable
    public String getStatusDescription(Status status) {
        return statusMap.get(status);
    }

    public void addStatus(Status status, @Nullable String description) {
        // The first addition wins: addStatus(CHOOSE_PK) followed by addStatus(CHOOSE_PK, "x")
        // leaves the description null.
        if (!statusMap.containsKey(status)) {
            statusMap.put(status, description);
        }
    }

    public void addStatus(Status status) {
        addStatus(status, null);
    }

    public void removeStatus(Status status) {
        statusMap.remove(status);
    }

    public void removeAllStatus() {
        statusMap.clear();
    }

    /**
     * True if at least one status has WARN level; ERROR statuses do not count, and an empty map
     * gives false.
     */
    public boolean hasStatusWarn() {
        for (Status status : statusMap.keySet()) {
            if (status.getLevel() == StatusLevel.WARN) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if at least one status has ERROR level; WARN statuses do not count, and an empty map
     * gives false.
     */
    public boolean hasStatusError() {
        for (Status status : statusMap.keySet()) {
            if (status.getLevel() == StatusLevel.ERROR) {
                return true;
            }
        }
        return false;
    }

    public Set<String> getPrimaryKeys() {
        return primaryKeys;
    }

    /**
     * Builds new design-support JSON that always holds "imported": true, and "dbView": true only
     * for views. With unmapped attributes on columns A and B, the result is
     * {"imported":true,"unmappedColumns":["A","B"]}.
     */
    public void fillDesignSupport() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("imported", true);
        if (isDbView()) {
            jsonObject.put("dbView", true);
        }
        for (EntityAttribute attribute : getAttributes()) {
            if (attribute.getAdditionalProperties().get(UNMAPPED_COLUMN) != null) {
                // optJSONArray returns null until the first unmapped column creates the array, so
                // the key is absent when no column is unmapped.
                JSONArray unmappedColumnsArray = jsonObject.optJSONArray("unmappedColumns");
                if (unmappedColumnsArray == null) {
                    unmappedColumnsArray = new JSONArray();
                    jsonObject.put("unmappedColumns", unmappedColumnsArray);
                }
                unmappedColumnsArray.put(attribute.getClearDbColumn());
            }
        }
        setDesignSupport(jsonObject);
    }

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

    public Runnable getSaveModelAction() {
        return saveModelAction;
    }

    public void setSaveModelAction(Runnable saveModelAction) {
        this.saveModelAction = saveModelAction;
    }

    /**
     * Works on the object returned by super.copyFrom. Sets, status map and imported keys get new
     * containers that hold the same elements. Each inheritance info value is rebuilt through its
     * copy constructor, while the standard screens type, primary key name and save action are
     * assigned directly.
     */
    public MappingEntity copyFrom(MappingEntity source) {
        MappingEntity copy = (MappingEntity) super.copyFrom(source);
        copy.dependentTables = new LinkedHashSet<>(source.dependentTables);
        copy.primaryKeys = new HashSet<>(source.primaryKeys);
        copy.statusMap = new LinkedHashMap<>(source.statusMap);
        // Presized to the source map's size before the values are copied one by one.
        copy.inheritanceSystemAttrInfoMap = new HashMap<>(source.inheritanceSystemAttrInfoMap.size());
        for (Map.Entry<String, InheritanceSystemAttrInfo> entry : source.inheritanceSystemAttrInfoMap.entrySet()) {
            copy.inheritanceSystemAttrInfoMap.put(entry.getKey(), new InheritanceSystemAttrInfo(entry.getValue()));
        }
        copy.standardScreensType = source.standardScreensType;
        copy.importedKeys = new HashSet<>(source.importedKeys);
        copy.pkName = source.pkName;
        copy.saveModelAction = source.saveModelAction;
        return copy;
    }

    /**
     * Each status carries a fixed level, which hasStatusWarn and hasStatusError inspect: two are
     * SUCCESSFUL, three WARN and eight ERROR.
     */
    public enum Status {
        OK(StatusLevel.SUCCESSFUL),

        JOIN_TABLE(StatusLevel.SUCCESSFUL),

        PK_IS_IDENTITY(StatusLevel.WARN),
        MIGRATE_COMPOSITE_PRIMARY_KEY(StatusLevel.WARN),
        UNMAPPED_COLUMNS(StatusLevel.WARN),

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

    public enum StatusLevel {
        SUCCESSFUL, WARN, ERROR
    }

    /**
     * toString shows the presentation text. fromPresentation reverses it ignoring case, so "entity
     * editor" gives EDITOR, and unknown or null text gives null.
     */
    public enum StandardScreensType {
        NONE("None"),
        BROWSER("Entity browser"),
        EDITOR("Entity editor"),
        BROWSER_AND_EDITOR("Entity browser and editor screens"),
        COMBINED_SCREEN("Entity combined screen");

        private String presentation;

        StandardScreensType(String presentation) {
            this.presentation = presentation;
        }

        @Nullable
        public static StandardScreensType fromPresentation(String presentation) {
            return Arrays.stream(StandardScreensType.values())
                    .filter(e -> e.presentation.equalsIgnoreCase(presentation))
                    .findFirst().orElse(null);
        }

        @Override
        public String toString() {
            return presentation;
        }
    }
}
