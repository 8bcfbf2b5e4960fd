/*
 * Extends Entity with what is learned when mapping a database table: dependent tables, primary key
 * columns and name, imported keys, the chosen standard screens and a set of statuses with optional
 * messages. Statuses keep first-added order and one message each, and their levels drive
 * hasWarnings and hasErrors. Both removeUnmappedAttributes and updateDesignSupport find unmapped
 * attributes by the UNMAPPED_COLUMN additional property, so design support must be updated before
 * those attributes are removed if their columns are to be listed.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.db.ImportedKey;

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

    private LinkedHashSet<String> dependentTables = new LinkedHashSet<>();
    private Set<String> primaryKeys = new HashSet<>();
    private MappingEntity.StandardScreensType standardScreensType;
    /**
     * LinkedHashMap keeps statuses in the order first added, which getStatus returns; a value may
     * be null.
     */
    private Map<MappingEntity.Status, String> statusMessages = new LinkedHashMap<>();
    private Map<String, InheritedAttrInfo> inheritanceSystemAttrInfoMap = new HashMap<>();
    private String pkName;
    private Set<ImportedKey> importedKeys = new HashSet<>();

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

    public void removeUnmappedAttributes() {
        // Matches are collected first and removed after the loop, so the for-each over attributes
        // is never modified while it runs. Any non-null UNMAPPED_COLUMN value marks an attribute,
        // whatever that value is.
        List<EntityAttribute> removedAttrList = new ArrayList<>();
        for (EntityAttribute attribute : attributes) {
            if (attribute.getAdditionalProperties().get(UNMAPPED_COLUMN) != null) {
                removedAttrList.add(attribute);
            }
        }
        attributes.removeAll(removedAttrList);
    }

    public Map<String, InheritedAttrInfo> getInheritanceSystemAttrInfoMap() {
        return inheritanceSystemAttrInfoMap;
    }

    public LinkedHashSet<String> getDependentTables() {
        return dependentTables;
    }

    public MappingEntity.StandardScreensType getStandardScreensType() {
        return standardScreensType;
    }

    public void setStandardScreensType(MappingEntity.StandardScreensType standardScreensType) {
        this.standardScreensType = standardScreensType;
    }

    @Nonnull
    public List<Status> getStatus() {
        // Returns a new list, so changing it leaves the entity's statuses unchanged.
        return new ArrayList<>(statusMessages.keySet());
    }

    @Nullable
    public String getStatusMessage(Status status) {
        // Null both for a status never added and for one added through addStatusOnly.
        return statusMessages.get(status);
    }

    // Keeps the first message recorded for a status
    public void addStatus(Status status, @Nullable String statusMessage) {
        // Example: addStatus(CHOOSE_PK, "a") then addStatus(CHOOSE_PK, "b") leaves "a"; a status
        // first added with a null message keeps null. Calling removeStatus first allows a new
        // message, and the status then moves to the end of the order.
        if (!statusMessages.containsKey(status))
            statusMessages.put(status, statusMessage);
    }

    public void addStatusOnly(Status status) {
        addStatus(status, null);
    }

    public void removeStatus(Status status) {
        statusMessages.remove(status);
    }

    public void clearStatuses() {
        statusMessages.clear();
    }

    public boolean hasWarnings() {
        // True if any WARN status is present, whatever errors exist; an entity holding only ERROR
        // statuses gives false here, and hasErrors mirrors this for ERROR.
        for (Status status : statusMessages.keySet()) {
            if (status.getLevel() == StatusLevel.WARN)
                return true;
        }
        return false;
    }

    public boolean hasErrors() {
        for (Status status : statusMessages.keySet()) {
            if (status.getLevel() == StatusLevel.ERROR)
                return true;
        }
        return false;
    }

    public Set<String> getPrimaryKeys() {
        return primaryKeys;
    }

    public void updateDesignSupport() {
        // Builds a fresh object on each call and replaces the design support with it, so earlier
        // content is not merged. For attributes A (unmapped, column X) and B in a table that is
        // not a view, the result is {"imported":true,"unmappedColumns":["X"]}.
        JSONObject json = new JSONObject();
        json.put("imported", true);
        if (isDbView())
            json.put("dbView", true);
        for (EntityAttribute attribute : getAttributes()) {
            if (attribute.getAdditionalProperties().get(UNMAPPED_COLUMN) != null) {
                // The array is created at the first unmapped attribute, so the key is absent when
                // none exist and columns follow attribute order.
                JSONArray jsonArray = json.optJSONArray("unmappedColumns");
                if (jsonArray == null) {
                    jsonArray = new JSONArray();
                    json.put("unmappedColumns", jsonArray);
                }
                jsonArray.put(attribute.getColumn());
            }
        }
        setDesignSupport(json);
    }

    public MappingEntity copyEntity(MappingEntity entity) {
        // Reads from the argument rather than from this, and the cast requires super.copyFrom to
        // return a MappingEntity. Each set and map is then rebuilt so the copy's collections
        // change independently; InheritedAttrInfo values go through their copy constructor, while
        // ImportedKey objects and message strings are shared.
        MappingEntity copy = (MappingEntity) super.copyFrom(entity);
        copy.dependentTables = new LinkedHashSet<>();
        copy.dependentTables.addAll(entity.dependentTables);
        copy.primaryKeys = new HashSet<>();
        copy.primaryKeys.addAll(entity.primaryKeys);
        copy.statusMessages = new LinkedHashMap<>();
        for (Map.Entry<Status, String> entry : entity.statusMessages.entrySet()) {
            copy.statusMessages.put(entry.getKey(), entry.getValue());
        }
        copy.inheritanceSystemAttrInfoMap = new HashMap<>();
        for (Map.Entry<String, InheritedAttrInfo> entry : entity.inheritanceSystemAttrInfoMap.entrySet()) {
            copy.inheritanceSystemAttrInfoMap.put(entry.getKey(), new InheritedAttrInfo(entry.getValue()));
        }
        copy.standardScreensType = entity.standardScreensType;
        copy.importedKeys = new HashSet<>(entity.importedKeys);
        copy.pkName = entity.pkName;
        return copy;
    }

    /**
     * Each status carries a fixed level, which hasWarnings and hasErrors read.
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
        SUCCESSFUL,
        WARN,
        ERROR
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
            // Returns the display label, so BROWSER_AND_EDITOR prints as "Browser and Editor";
            // name() and valueOf still use the constant name.
            return presentation;
        }
    }
}
