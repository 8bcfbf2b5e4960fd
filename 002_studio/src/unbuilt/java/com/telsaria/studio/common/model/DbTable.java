/*
 * Extends a class descriptor with what is known about a database table or view: dependent table
 * names, primary key columns, imported foreign keys, a primary-key name and a set of statuses with
 * optional messages. Statuses live in an insertion-ordered map whose keys carry a message level,
 * which hasWarnings and hasErrors scan. Attributes flagged with the unmapped-column property are
 * either dropped by removeUnmappedAttributes or listed in the design-support JSON built by
 * updateDesignSupport. copyTable copies another table's state into the result of the inherited
 * copy, giving it its own collections.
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

import com.telsaria.studio.backend.dbmapping.ForeignKey;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class containing info about db-table.
 *
 */
public class DbTable extends ClassDescriptor {
    /**
     * Property-name keys; of these, only UNMAPPED_COLUMN is read here, as a key in an attribute's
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

    /**
     * Insertion-ordered, so dependent table names keep the order they were added, and duplicates
     * are stored once.
     */
    private LinkedHashSet<String> dependentTables = new LinkedHashSet<>();
    private Set<String> primaryKeys = new HashSet<>();

    /**
     * LinkedHashMap keeps statuses in the order each was first added, and getStatus returns them
     * in that order.
     */
    private Map<EntityStatus, String> statusMessages = new LinkedHashMap<>();

    private StandardScreensType standardScreensType;

    private Map<String, InheritedAttributeInfo> inheritanceSystemAttrInfoMap = new HashMap<>();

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

    public void removeUnmappedAttributes() {
        // Matches are collected first and removed afterwards, because removing from attributes
        // while iterating over it would fail with ConcurrentModificationException on the standard
        // java.util collections. Any non-null value under unmappedColumn marks an attribute for
        // removal, whatever that value is.
        List<Attribute> attributesToRemove = new ArrayList<>();
        for (Attribute attribute : attributes) {
            if (attribute.getAdditionalProperties().get(UNMAPPED_COLUMN) != null) {
                attributesToRemove.add(attribute);
            }
        }
        attributes.removeAll(attributesToRemove);
    }

    public Map<String, InheritedAttributeInfo> getInheritanceSystemAttrInfoMap() {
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
    public List<EntityStatus> getStatus() {
        // Returns a new list, so callers can change it without touching the table's statuses.
        return new ArrayList<>(statusMessages.keySet());
    }

    @Nullable
    public String getStatusMessage(EntityStatus status) {
        return statusMessages.get(status);
    }

    /**
     * The first message wins: adding a status that is already present keeps its old message, even
     * when the new one differs. To replace the message, call removeStatus first.
     */
    public void addStatus(EntityStatus status, @Nullable String message) {
        if (!statusMessages.containsKey(status)) {
            statusMessages.put(status, message);
        }
    }

    public void addStatusKey(EntityStatus status) {
        addStatus(status, null);
    }

    public void removeStatus(EntityStatus status) {
        statusMessages.remove(status);
    }

    public void clearStatuses() {
        statusMessages.clear();
    }

    /**
     * Returns true as soon as any status has level WARN; an empty status map gives false, and
     * hasErrors follows the same rule for ERROR.
     */
    public boolean hasWarnings() {
        for (EntityStatus entityStatus : statusMessages.keySet()) {
            if (entityStatus.getLevel() == MessageLevel.WARN) {
                return true;
            }
        }
        return false;
    }

    public boolean hasErrors() {
        for (EntityStatus entityStatus : statusMessages.keySet()) {
            if (entityStatus.getLevel() == MessageLevel.ERROR) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live set, so changes made by callers change this table's primary keys.
     */
    public Set<String> getPrimaryKeys() {
        return primaryKeys;
    }

    public void updateDesignSupport() {
        // Built fresh on each call, so any design support set earlier is replaced as a whole
        // rather than merged.
        JSONObject designSupport = new JSONObject();

        designSupport.put("imported", true);

        if (isDbView()) {
            designSupport.put("dbView", true);
        }

        for (Attribute attribute : getAttributes()) {
            if (attribute.getAdditionalProperties().get(DbTable.UNMAPPED_COLUMN) != null) {
                // The array is created only at the first unmapped attribute, so the key is absent
                // when there are none. For example, a table that is not a view with unmapped
                // columns A and B gives {"imported":true,"unmappedColumns":["A","B"]}.
                JSONArray unmappedColumns = designSupport.optJSONArray("unmappedColumns");
                if (unmappedColumns == null) {
                    unmappedColumns = new JSONArray();
                    designSupport.put("unmappedColumns", unmappedColumns);
                }
                unmappedColumns.put(attribute.getColumn());
            }
        }

        setDesignSupport(designSupport);

    }

    /**
     * The cast holds only if super.copyFrom returns this DbTable instance. Collections and
     * inherited attribute infos are copied so the two tables do not share them; importedKeys and
     * pkName are copied too.
     */
    public DbTable copyTable(DbTable table) {
        DbTable dst = (DbTable) super.copyFrom(table);
        dst.dependentTables = new LinkedHashSet<>();
        dst.dependentTables.addAll(table.dependentTables);

        dst.primaryKeys = new HashSet<>();
        dst.primaryKeys.addAll(table.primaryKeys);

        dst.statusMessages = new LinkedHashMap<>();
        for (Map.Entry<EntityStatus, String> entry : table.statusMessages.entrySet()) {
            dst.statusMessages.put(entry.getKey(), entry.getValue());
        }

        dst.inheritanceSystemAttrInfoMap = new HashMap<>();
        for (Map.Entry<String, InheritedAttributeInfo> entry : table.inheritanceSystemAttrInfoMap.entrySet()) {
            dst.inheritanceSystemAttrInfoMap.put(entry.getKey(), new InheritedAttributeInfo(entry.getValue()));
        }

        // A null importedKeys stays null rather than becoming an empty set; the new set holds the
        // same ForeignKey objects.
        dst.importedKeys = table.importedKeys != null ? new HashSet<>(table.importedKeys) : null;
        dst.pkName = table.pkName;
        // The screens type is assigned by reference and not copied.
        dst.standardScreensType = table.standardScreensType;

        return dst;
    }
}
