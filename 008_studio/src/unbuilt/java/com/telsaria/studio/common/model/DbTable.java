/*
 * Extends Entity with what a database table import tracks: dependent table names, primary key
 * column names, imported foreign keys and a set of status codes with optional messages. Status
 * codes feed hasWarnings and hasErrors through each code's Severity. Attributes marked under
 * UNMAPPED_COLUMN are either reported into the design-support JSON by buildDesignSupport or
 * dropped by removeUnmappedColumns. copyOf rebuilds every collection so the copy can be edited
 * independently.
 */
package com.telsaria.studio.common.model;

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

import com.telsaria.studio.backend.mapping.ForeignKey;

import org.json.JSONArray;
import org.json.JSONObject;

public class DbTable extends Entity {
    public static final String DEPENDENT_TABLES = "dependentTables";
    public static final String STATUS = "status";

    public static final String COLUMN_SQL_TYPE = "columnSqlType";
    public static final String COLUMN_VALUE = "columnValue";
    public static final String NEW_COLUMN = "newColumn";
    public static final String MAP_TO = "mapTo";
    public static final String UNMAPPED_COLUMN = "unmappedColumn";
    public static final String STANDARD_SCREENS = "standardScreens";

    /**
     * Insertion-ordered, so dependent tables come back in the order they were added, without
     * duplicates.
     */
    private LinkedHashSet<String> dependentTables = new LinkedHashSet<>();
    private Set<String> primaryKeys = new HashSet<>();
    /**
     * Keyed by code, so each code appears once. A LinkedHashMap keeps getStatus in first-added
     * order, and the value may be null when no message was given.
     */
    private Map<ImportStatusCode, String> statusMessages = new LinkedHashMap<>();
    private ScreenType standardScreensType;
    private Map<String, SqlValue> inheritanceSystemAttrInfoMap = new HashMap<>();
    /**
     * May become null through setImportedKeys, and copyOf preserves that null.
     */
    private Set<ForeignKey> importedKeys = new HashSet<>();
    private String pkName;
    /**
     * Means that this entity should be created as view
     */
    private boolean viewType = false;
    /**
     * Deletes all unmapped columns from the table's metadata
     */
    public void removeUnmappedColumns() {
        // Matches are collected first and removed afterwards, because removing from attributes
        // while the for-each loop walks it would throw ConcurrentModificationException. Any
        // non-null value under UNMAPPED_COLUMN marks a column, whatever that value is.
        List<EntityAttribute> unmappedColumns = new ArrayList<>();
        for (EntityAttribute entityAttribute : attributes) {
            if (entityAttribute.getAdditionalProperties().get(UNMAPPED_COLUMN) != null) {
                unmappedColumns.add(entityAttribute);
            }
        }
        attributes.removeAll(unmappedColumns);
    }

    public Map<String, SqlValue> getInheritanceSystemAttrInfoMap() {
        return inheritanceSystemAttrInfoMap;
    }

    public LinkedHashSet<String> getDependentTables() {
        return dependentTables;
    }

    public ScreenType getStandardScreensType() {
        return standardScreensType;
    }

    public void setStandardScreensType(ScreenType standardScreensType) {
        this.standardScreensType = standardScreensType;
    }

    @Nonnull
    public List<ImportStatusCode> getStatus() {
        // Returns a fresh list, so the caller may change it without affecting the recorded
        // statuses.
        return new ArrayList<>(statusMessages.keySet());
    }

    @Nullable
    public String getStatusMessage(ImportStatusCode status) {
        // Returns null both when the code is absent and when it was added without a message. Use
        // getStatus to tell these apart.
        return statusMessages.get(status);
    }

    public void putStatus(ImportStatusCode status, @Nullable String message) {
        // The first call for a code wins: putStatus(CHOOSE_PK, "a") followed by
        // putStatus(CHOOSE_PK, "b") keeps "a". To replace a message, call removeStatus first.
        if (!statusMessages.containsKey(status)) {
            statusMessages.put(status, message);
        }
    }

    public void addStatus(ImportStatusCode status) {
        putStatus(status, null);
    }

    public void removeStatus(ImportStatusCode status) {
        statusMessages.remove(status);
    }

    public void clearStatus() {
        statusMessages.clear();
    }

    public boolean hasWarnings() {
        // True only when some recorded code has WARN severity. A table holding only ERROR codes
        // returns false here.
        for (ImportStatusCode status : statusMessages.keySet()) {
            if (status.getLevel() == Severity.WARN) {
                return true;
            }
        }
        return false;
    }

    public boolean hasErrors() {
        for (ImportStatusCode status : statusMessages.keySet()) {
            if (status.getLevel() == Severity.ERROR) {
                return true;
            }
        }
        return false;
    }

    public Set<String> getPrimaryKeys() {
        return primaryKeys;
    }

    @Nullable
    public EntityAttribute findAttributeByColumn(@Nonnull String column, boolean includeInherited) {
        // getAllAttributes is used when includeInherited is true. Otherwise only the table's own
        // attributes are searched.
        List<EntityAttribute> list = includeInherited ? getAllAttributes() : getAttributes();
        for (EntityAttribute a : list) {
            String attrName = a.getName();
            // A column override for the attribute name takes precedence over the attribute's own
            // column.
            String attrColumn = getAttributeOverrides().get(attrName);
            String col = attrColumn != null ? attrColumn : a.getColumn();
            // The match ignores case, so "ID" finds an attribute mapped to "id". The first match
            // in list order is returned.
            if (column.equalsIgnoreCase(col)) {
                return a;
            }
        }
        return null;
    }

    public void buildDesignSupport() {
        // The result is {"imported":true}, plus an "unmappedColumns" array only when at least one
        // own attribute is marked unmapped. The array is created on the first such attribute.
        JSONObject designSupport = new JSONObject();
        designSupport.put("imported", true);
        for (EntityAttribute a : getAttributes()) {
            if(a.getAdditionalProperties().get(UNMAPPED_COLUMN) != null){
                JSONArray unmappedColumnsJSONArray = designSupport.optJSONArray("unmappedColumns");
                if(unmappedColumnsJSONArray == null){
                    unmappedColumnsJSONArray = new JSONArray();
                    designSupport.put("unmappedColumns", unmappedColumnsJSONArray);
                }
                unmappedColumnsJSONArray.put(a.getColumn());
            }
        }
        setDesignSupport(designSupport);
    }

    public DbTable copyOf(DbTable source) {
        // The copy is built from source alone. The result of Entity.copyEntity is cast to DbTable
        // before the table-specific fields are filled.
        DbTable dbTable = (DbTable) super.copyEntity(source);

        dbTable.dependentTables = new LinkedHashSet<>();
        dbTable.dependentTables.addAll(source.dependentTables);

        dbTable.primaryKeys = new HashSet<String>();
        dbTable.primaryKeys.addAll(source.primaryKeys);

        dbTable.statusMessages = new LinkedHashMap<>();
        for (Map.Entry<ImportStatusCode, String> sourceEntry : source.statusMessages.entrySet())
            dbTable.statusMessages.put(sourceEntry.getKey(), sourceEntry.getValue());

        dbTable.inheritanceSystemAttrInfoMap = new HashMap<>();
        for (Map.Entry<String, SqlValue> sqlValueEntry : source.inheritanceSystemAttrInfoMap.entrySet())
            dbTable.inheritanceSystemAttrInfoMap.put(sqlValueEntry.getKey(), new SqlValue(sqlValueEntry.getValue()));
        dbTable.importedKeys = source.importedKeys != null ? new HashSet<>(source.importedKeys) : null;
        dbTable.pkName = source.pkName;
        dbTable.standardScreensType = source.standardScreensType;
        dbTable.viewType = source.viewType;
        return dbTable;
    }

    public void setImportedKeys(Set<ForeignKey> importedKeys) {
        this.importedKeys = importedKeys;
    }

    public Set<ForeignKey> getImportedKeys() {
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
}
