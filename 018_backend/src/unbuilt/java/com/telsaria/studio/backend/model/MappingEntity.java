/*
 * Extends EntityModel with the data a table import tracks: primary-key names, dependent tables,
 * imported keys, inheritance info per attribute, a standard-screens type, and statuses with
 * optional descriptions. Attributes flagged under UNMAPPED_COLUMN in their additional properties
 * are either dropped by removeUnmappedAttributes or listed in the design-support JSON that
 * fillDesignSupport builds. copyFrom rebuilds the collections so they are independent of the
 * source, and the copy constructor goes through it.
 */
package com.telsaria.studio.backend.model;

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

public class MappingEntity extends EntityModel {

    /**
     * Of these key constants, only UNMAPPED_COLUMN is read here, as a key into each attribute's
     * additional properties.
     */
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
     * A LinkedHashMap keeps statuses in the order they were first added, which is the order
     * getStatus returns. Keys are unique, so each status appears once.
     */
    private Map<Status, String> statusMap = new LinkedHashMap<>();

    private StandardScreensType standardScreensType;
    private Map<String, InheritanceSystemAttrInfo> inheritanceSystemAttrInfoMap = new HashMap<>();
    private Set<ImportedKey> importedKeys = new HashSet<>();
    private String pkName;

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
        List<EntityAttribute> needRemove = new ArrayList<>();
        for (EntityAttribute attr : attributes) {
            // Any non-null value under UNMAPPED_COLUMN marks the attribute, whatever that value
            // is. Matches are collected first and removed afterwards so that attributes is not
            // modified while it is being iterated.
            if (attr.getAdditionalProperties().get(UNMAPPED_COLUMN) != null) {
                needRemove.add(attr);
            }
        }
        attributes.removeAll(needRemove);
    }

    public MappingEntity() {
    }

    public MappingEntity(MappingEntity other) {
        // Fills the new instance from other through copyFrom.
        copyFrom(other);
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
        // Returns a new list, so changing it does not affect the stored statuses.
        return new ArrayList<>(statusMap.keySet());
    }

    @Nullable
    public String getStatusDescription(Status status) {
        // Null both when the status is absent and when it was added without a description;
        // getStatus tells the two cases apart.
        return statusMap.get(status);
    }

    public void addStatus(Status status, @Nullable String description) {
        // The first description wins: re-adding a status that is already present keeps the earlier
        // description, even when the new one is non-null. Call removeStatus first to replace it.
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

    public boolean hasStatusWarn() {
        // Only WARN-level statuses count here, so an entity holding only ERROR statuses returns
        // false, as does one with no statuses.
        for (Status addedStatus : statusMap.keySet()) {
            if (addedStatus.getLevel() == StatusLevel.WARN) {
                return true;
            }
        }
        return false;
    }

    public boolean hasStatusError() {
        for (Status addedStatus : statusMap.keySet()) {
            if (addedStatus.getLevel() == StatusLevel.ERROR) {
                return true;
            }
        }
        return false;
    }

    public Set<String> getPrimaryKeys() {
        return primaryKeys;
    }

    public void fillDesignSupport() {
        // Builds new JSON on every call and replaces any earlier design support. imported is
        // always true, dbView is set only for views, and unmappedColumns appears only when at
        // least one attribute is unmapped. For example, two unmapped attributes yield an array of
        // their two getClearDbColumn values in iteration order.
        JSONObject ds = new JSONObject();
        ds.put("imported", true);
        if (isDbView()) {
            ds.put("dbView", true);
        }
        for (EntityAttribute attr : getAttributes()){
            if (attr.getAdditionalProperties().get(UNMAPPED_COLUMN) != null) {
                // optJSONArray returns null while the key is missing, so the array is created on
                // the first unmapped attribute and reused after that.
                JSONArray uncolumns = ds.optJSONArray("unmappedColumns");
                if (uncolumns == null) {
                    uncolumns = new JSONArray();
                    ds.put("unmappedColumns", uncolumns);
                }
                uncolumns.put(attr.getClearDbColumn());
            }
        }
        setDesignSupport(ds);
    }

    public MappingEntity copyFrom(MappingEntity other) {
        // The result of super.copyFrom must be a MappingEntity, or the cast throws. The sets, the
        // status map and the imported keys become new containers holding the same elements, and
        // each inheritance info value is duplicated through its copy constructor.
        // standardScreensType and pkName are assigned by reference.
        MappingEntity newEntity = (MappingEntity) super.copyFrom(other);
        newEntity.dependentTables = new LinkedHashSet<>(other.dependentTables);
        newEntity.primaryKeys = new HashSet<>(other.primaryKeys);
        newEntity.statusMap = new LinkedHashMap<>(other.statusMap);
        newEntity.inheritanceSystemAttrInfoMap = new HashMap<>(other.inheritanceSystemAttrInfoMap.size());
        for (Map.Entry<String, InheritanceSystemAttrInfo> val : other.inheritanceSystemAttrInfoMap.entrySet()) {
            newEntity.inheritanceSystemAttrInfoMap.put(val.getKey(), new InheritanceSystemAttrInfo(val.getValue()));
        }
        newEntity.standardScreensType = other.standardScreensType;
        newEntity.importedKeys = new HashSet<>(other.importedKeys);
        newEntity.pkName = other.pkName;
        return newEntity;
    }
}
