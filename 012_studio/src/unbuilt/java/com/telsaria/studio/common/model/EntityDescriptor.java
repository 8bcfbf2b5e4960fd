/*
 * Holds an entity model read from a database table, along with import bookkeeping: dependent
 * tables, primary key column names, imported keys, a primary key name, a view flag, and an ordered
 * map of status keys with optional messages. Status entries are stored once per key and can be
 * queried by level for warnings or errors. Attributes flagged with the unmapped-column property
 * are written into design-support JSON by fillDesignSupport and dropped from the attribute list by
 * removeUnmappedColumns; if removal runs first, there is nothing left to record. copyFrom builds
 * on the superclass copy and gives the copy its own collections.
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

public class EntityDescriptor extends EntityModel {

    public static final String DEPENDENT_TABLES = "dependentTables";
    public static final String STATUS = "status";
    public static final String COLUMN_SQL_TYPE = "columnSqlType";
    public static final String COLUMN_VALUE = "columnValue";
    public static final String NEW_COLUMN = "newColumn";
    public static final String MAP_TO = "mapTo";
    /**
     * This is the only key read here: an attribute counts as unmapped when its additional
     * properties hold any non-null value under this key.
     */
    public static final String UNMAPPED_COLUMN = "unmappedColumn";
    public static final String STANDARD_SCREENS = "standardScreens";

    private LinkedHashSet<String> dependentTables = new LinkedHashSet<>();
    private Set<String> primaryKeys = new HashSet<>();
    /**
     * A LinkedHashMap keeps insertion order, so getStatus lists keys in the order they were first
     * added.
     */
    private Map<StatusKey, String> status = new LinkedHashMap<>();
    private StandardScreensType standardScreensType;
    private Map<String, InheritanceAttrInfo> inheritanceSystemAttrInfoMap = new HashMap<>();
    private Set<ImportedKey> importedKeys = new HashSet<>();
    private String pkName;
    private boolean viewType = false;
    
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

    public void removeUnmappedColumns() {
        // Matches are gathered into a separate list and removed after the loop over attributes,
        // not during it.
        List<AttributeModel> unmappedAttrs = new ArrayList<>();
        for (AttributeModel attrModel : attributes) {
            if (attrModel.getAdditionalProperties().get(UNMAPPED_COLUMN) != null) {
                unmappedAttrs.add(attrModel);
            }
        }
        attributes.removeAll(unmappedAttrs);
    }

    public Map<String, InheritanceAttrInfo> getInheritanceSystemAttrInfoMap() {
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
    public List<StatusKey> getStatus() {
        // Returns a new list, so callers cannot change the status map through it.
        return new ArrayList<>(status.keySet());
    }

    @Nullable
    public String getStatusMessage(StatusKey key) {
        return status.get(key);
    }

    /**
     * The first message wins: adding a key that is already present keeps the old message, even a
     * null one. For example, addStatus(K, "a") then addStatus(K, "b") leaves "a".
     */
    public void addStatus(StatusKey statusKey, @Nullable String message) {
        if (!status.containsKey(statusKey)) {
            status.put(statusKey, message);
        }
    }

    public void addStatusWithoutMessage(StatusKey status) {
        addStatus(status, null);
    }

    public void removeStatus(StatusKey status) {
        this.status.remove(status);
    }

    public void clearStatus() {
        status.clear();
    }

    /**
     * Returns true as soon as any key has level WARN; error keys are not counted, so an entity
     * with only errors returns false here.
     */
    public boolean hasWarnings() {
        boolean hasWarnings = false;
        for (StatusKey k : status.keySet()) {
            if (k.getLevel() == StatusLevel.WARN) {
                hasWarnings = true;
                break;
            }
        }
        return hasWarnings;
    }

    public boolean hasErrors() {
        boolean hasErrors = false;
        for (StatusKey k : status.keySet()) {
            if (k.getLevel() == StatusLevel.ERROR) {
                hasErrors = true;
                break;
            }
        }
        return hasErrors;
    }

    public Set<String> getPrimaryKeys() {
        return primaryKeys;
    }

    @Nullable
    public AttributeModel findAttribute(@Nonnull String name, boolean inherited) {
        for(AttributeModel attr : inherited ? getAllAttributes() : getAttributes()) {
            String attributeOverride = getAttributeOverrides().get(attr.getName());

            if (attributeOverride != null) {
                if (name.equalsIgnoreCase(attributeOverride))
                    return attr;
            } else {
                if (attr.isSameColumn(name))
                    return attr;
            }
        }
        return null;
    }

    public void fillDesignSupport() {
        // Builds {"imported": true} and creates the "unmappedColumns" array only on the first
        // unmapped attribute, so an entity with none gets no such key; the result replaces any
        // existing design support.
        JSONObject ds = new JSONObject();
        ds.put("imported", true);
        for (AttributeModel attrModel : getAttributes()) {
            if (attrModel.getAdditionalProperties().get(UNMAPPED_COLUMN) != null) {
                JSONArray columns = ds.optJSONArray("unmappedColumns");
                if (columns == null) {
                    columns = new JSONArray();
                    ds.put("unmappedColumns", columns);
                }
                columns.put(attrModel.getColumn());
            }
        }
        setDesignSupport(ds);
    }

    public EntityDescriptor copyFrom(EntityDescriptor that) {
        // The cast relies on copyModel returning an EntityDescriptor. Sets and maps are rebuilt so
        // the copy and the source share none of them. InheritanceAttrInfo values go through its
        // copy constructor, while StatusKey and ImportedKey elements are the same objects in both;
        // a null importedKeys stays null.
        EntityDescriptor copy = (EntityDescriptor) super.copyModel(that);
        copy.dependentTables = new LinkedHashSet<>();
        copy.dependentTables.addAll(that.dependentTables);
        copy.primaryKeys = new HashSet<>();
        copy.primaryKeys.addAll(that.primaryKeys);
        copy.status = new LinkedHashMap<>();
        for (Map.Entry<StatusKey, String> stringEntry : that.status.entrySet()) {
            copy.status.put(stringEntry.getKey(), stringEntry.getValue());
        }
        copy.inheritanceSystemAttrInfoMap = new HashMap<>();
        for (Map.Entry<String, InheritanceAttrInfo> stringInheritanceAttrInfoEntry : that.inheritanceSystemAttrInfoMap.entrySet()) {
            copy.inheritanceSystemAttrInfoMap.put(stringInheritanceAttrInfoEntry.getKey(), new InheritanceAttrInfo(stringInheritanceAttrInfoEntry.getValue()));
        }
        copy.standardScreensType = that.standardScreensType;
        copy.importedKeys = that.importedKeys == null ? null : new HashSet<>(that.importedKeys);
        copy.pkName = that.pkName;
        copy.viewType = that.viewType;
        return copy;
    }

}
