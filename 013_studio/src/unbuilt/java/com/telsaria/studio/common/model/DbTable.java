/*
 * Extends class metadata with what a database table needs when mapped: dependent table names,
 * primary key columns, imported foreign keys, a primary key name, a standard screens choice,
 * per-key system attributes and an ordered map of validation codes to optional messages. The
 * status methods add, read and clear those codes, and hasWarnings and hasErrors classify them by
 * each code's Severity. removeUnmappedAttributes and markImported both act on attributes carrying
 * the UNMAPPED_COLUMN additional property, so markImported must run before removal if the unmapped
 * columns are to be recorded.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.schema.ForeignKey;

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

public class DbTable extends ClassMetadata {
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
    /**
     * Insertion-ordered, so getStatus lists codes in the order they were first added.
     */
    private Map<ValidationCode, String> statusMap = new LinkedHashMap<>();
    private StandardScreensType standardScreensType;
    private Map<String, SystemAttribute> inheritanceSystemAttrInfo = new HashMap<>();

    private Set<ForeignKey> importedKeys = new HashSet<>();

    private String pkName;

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

    /**
     * Collects the matches first and removes them in one call afterwards, so attributes is not
     * changed during its own iteration; only the table's own attributes are examined.
     */
    public void removeUnmappedAttributes() {
        List<MetaPropertyInfo> unmappedProperties = new ArrayList<>();
        for (MetaPropertyInfo attr : attributes) {
            if (attr.getAdditionalProperties().get(UNMAPPED_COLUMN) != null)
                unmappedProperties.add(attr);
        }
        attributes.removeAll(unmappedProperties);
    }

    public Map<String, SystemAttribute> getInheritanceSystemAttrInfoMap() {
        return inheritanceSystemAttrInfo;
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
    public List<ValidationCode> getStatus() {
        // Returns a fresh list, so callers may change it without touching the stored statuses.
        return new ArrayList<>(this.statusMap.keySet());
    }

    @Nullable
    public String getStatusMessage(ValidationCode code) {
        return this.statusMap.get(code);
    }

    public void putStatus(ValidationCode code, @Nullable String message) {
        // Keeps the first message for a code: putStatus(X, "a") followed by putStatus(X, "b")
        // leaves "a", so call removeStatus first to replace a message.
        if (!this.statusMap.containsKey(code)) {
            this.statusMap.put(code, message);
        }
    }

    public void addStatus(ValidationCode code) {
        putStatus(code, null);
    }

    public void removeStatus(ValidationCode code) {
        this.statusMap.remove(code);
    }

    public void clearStatuses() {
        this.statusMap.clear();
    }

    public boolean hasWarnings() {
        // True as soon as any stored code has WARN level; an empty status map yields false, and
        // hasErrors works the same way for ERROR.
        for (ValidationCode code : statusMap.keySet()) {
            if (code.getLevel() == Severity.WARN) {
                return true;
            }
        }
        return false;
    }

    public boolean hasErrors() {
        for (ValidationCode code : statusMap.keySet()) {
            if (code.getLevel() == Severity.ERROR) {
                return true;
            }
        }
        return false;
    }

    public Set<String> getPrimaryKeys() {
        return primaryKeys;
    }

    @Nullable
    public MetaPropertyInfo findAttributeByColumn(@Nonnull String columnName, boolean includeInherited) {
        // An override keyed by the attribute's name takes the place of its column: attribute
        // "title" with column "TITLE" and override "DOC_TITLE" matches "doc_title" but not
        // "TITLE". The comparison ignores case, and the first match wins.
        for (MetaPropertyInfo attr : (includeInherited ? getAllAttributes() : getAttributes())) {
            String override = getAttributeOverrides().get(attr.getName());
            String colName = attr.getColumn();
            if (override != null)
                colName = override;

            if (columnName.equalsIgnoreCase(colName))
                return attr;
        }
        return null;
    }

    public void markImported(){
        // Produces {"imported": true} plus an "unmappedColumns" array listing the column of each
        // own unmapped attribute. The array is created on first need, so it is absent when no
        // attribute is unmapped.
        JSONObject value = new JSONObject();
        value.put("imported", true);
        for (MetaPropertyInfo property : getAttributes()) {
            if (property.getAdditionalProperties().get(UNMAPPED_COLUMN) != null){
                JSONArray array = value.optJSONArray("unmappedColumns");
                if (array == null){
                    array = new JSONArray();
                    value.put("unmappedColumns", array);
                }
                array.put(property.getColumn());
            }
        }
        setDesignSupport(value);
    }

    public DbTable copyFrom(DbTable source) {
        // Each following step gives the superclass result new collections, so later edits to the
        // copy's statuses, keys or dependent tables leave the source alone. System attributes are
        // duplicated one by one, whereas foreign key objects are shared, and a null importedKeys
        // stays null.
        DbTable copy = (DbTable) super.copyFrom(source);
        copy.dependentTables = new LinkedHashSet<>();
        for (String table : source.dependentTables) {
            copy.dependentTables.add(table);
        }
        copy.primaryKeys = new HashSet<>();
        for (String key : source.primaryKeys) {
            copy.primaryKeys.add(key);
        }
        copy.statusMap = new LinkedHashMap<>();
        for (Map.Entry<ValidationCode, String> entry : source.statusMap.entrySet()) {
            copy.statusMap.put(entry.getKey(), entry.getValue());
        }
        copy.inheritanceSystemAttrInfo = new HashMap<>();
        for (Map.Entry<String, SystemAttribute> entry : source.inheritanceSystemAttrInfo.entrySet()) {
            copy.inheritanceSystemAttrInfo.put(entry.getKey(), new SystemAttribute(entry.getValue()));
        }
        copy.importedKeys = source.importedKeys != null ? new HashSet<>(source.importedKeys) : null;
        copy.pkName = source.pkName;
        copy.standardScreensType = source.standardScreensType;
        return copy;
    }
}
