/*
 * Database table modelled as an Entity, extended with primary key columns, imported foreign keys,
 * dependent tables, status codes and per-system-attribute column info. Attributes carrying
 * UNMAPPED_COLUMN_PROP in their additional properties drive two paths: removeUnmappedAttributes
 * drops them, and buildDesignSupport lists their columns in the design-support JSON. Statuses keep
 * insertion order and the first message recorded for each code. deepCopy rebuilds every collection
 * so a copy can be edited apart from its source.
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

import com.telsaria.studio.backend.schema.ForeignKey;

import org.json.JSONArray;
import org.json.JSONObject;

public class DbTable extends Entity {
    public static final String DEPENDENT_TABLES_PROP = "dependentTables";
    public static final String STATUS_PROP = "status";

    public static final String COLUMN_SQL_TYPE_PROP = "columnSqlType";
    public static final String COLUMN_VALUE_PROP = "columnValue";
    public static final String NEW_COLUMN_PROP = "newColumn";

    public static final String MAP_TO_PROP = "mapTo";

    public static final String UNMAPPED_COLUMN_PROP = "unmappedColumn";

    public static final String STANDARD_SCREENS_PROP = "standardScreens";

    /**
     * Insertion-ordered, so dependent tables come back in the order they were added.
     */
    private LinkedHashSet<String> dependentTables = new LinkedHashSet<>();
    private Set<String> primaryKeys = new HashSet<>();
    /**
     * The LinkedHashMap keeps codes in the order first added. Each value is an optional message
     * and may be null.
     */
    private Map<StatusCode, String> statuses = new LinkedHashMap<>();

    private ScreenType standardScreensType;

    /**
     * This map is used to keep inheritance information about system table attributes
     */
    private Map<String, ModelAttribute> systemAttrInfoMap = new HashMap<>();

    /**
     * getImportedKeys and setImportedKeys return and replace this set as-is, so callers share it.
     */
    private Set<ForeignKey> foreignKeys = new HashSet<>();

    private String pkName;

    public void setImportedKeys(Set<ForeignKey> foreignKeys) {
        this.foreignKeys = foreignKeys;
    }

    public Set<ForeignKey> getImportedKeys() {
        return foreignKeys;
    }

    public void setPkName(String pkName) {
        this.pkName = pkName;
    }

    public String getPkName() {
        return pkName;
    }

    /**
     * Matches are collected first and removed afterwards, because removing from attributes inside
     * the for-each would risk a ConcurrentModificationException. Only the presence of the property
     * counts, not its value.
     */
    public void removeUnmappedAttributes() {
        List<Attribute> removableAttributes = new ArrayList<>();
        for (Attribute attr : attributes) {
            if (attr.getAdditionalProperties().get(UNMAPPED_COLUMN_PROP) != null) {
                removableAttributes.add(attr);
            }
        }
        attributes.removeAll(removableAttributes);
    }


    public Map<String, ModelAttribute> getInheritanceSystemAttrInfoMap() {
        return systemAttrInfoMap;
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
    public List<StatusCode> getStatus() {
        // Returns a new list of codes in insertion order; changing it does not alter the table's
        // statuses.
        return new ArrayList<>(statuses.keySet());
    }

    @Nullable
    public String getStatusMessage(StatusCode statusCode) {
        return statuses.get(statusCode);
    }

    public void addStatus(StatusCode status, @Nullable String message) {
        // The first message wins and a repeated code is ignored. For example,
        // addStatus(UNMAPPED_COLUMNS, "a") followed by addStatus(UNMAPPED_COLUMNS, "b") keeps "a";
        // call removeStatus first to replace it.
        if (!statuses.containsKey(status)) {
            statuses.put(status, message);
        }
    }

    /**
     * Records the code with a null message, which getStatusMessage returns just as it does for an
     * absent code.
     */
    public void addStatusOnly(StatusCode status) {
        addStatus(status, null);
    }

    public void removeStatus(StatusCode status) {
        statuses.remove(status);
    }

    public void clearStatuses() {
        statuses.clear();
    }

    /**
     * Stops at the first WARN-level code, and an empty status map gives false.
     */
    public boolean hasWarnings() {
        for (StatusCode statusCode : statuses.keySet()) {
            if (statusCode.getLevel() == StatusLevel.WARN) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan for ERROR level. SUCCESSFUL codes such as OK never count toward either check.
     */
    public boolean hasErrors() {
        for (StatusCode statusCode : statuses.keySet()) {
            if (statusCode.getLevel() == StatusLevel.ERROR) {
                return true;
            }
        }
        return false;
    }

    public Set<String> getPrimaryKeys() {
        return primaryKeys;
    }

    @Nullable
    public Attribute findAttributeByColumn(@Nonnull String columnName, boolean includeAll) {
        // The first match wins, in the iteration order of the chosen collection; includeAll
        // switches from getAttributes to getAllAttributes.
        for (Attribute attribute : includeAll ? getAllAttributes() : getAttributes()) {
            // An entry in getAttributeOverrides keyed by the attribute name replaces the
            // attribute's own column. The cast requires that value to be a String.
            String overriddenColumnName = (String) getAttributeOverrides().get(attribute.getName());
            String name = attribute.getColumn();
            if (overriddenColumnName != null) {
                name = overriddenColumnName;
            }
            // The match is case-insensitive, so "ORDER_ID" finds an attribute whose column is
            // "order_id". A null column never matches.
            if (columnName.equalsIgnoreCase(name)) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * Produces {"imported":true}, plus an "unmappedColumns" array created on first need only when
     * some attribute is unmapped. For example, unmapped columns A and B give
     * {"imported":true,"unmappedColumns":["A","B"]}. Only getAttributes is scanned, and the result
     * replaces the design support through setDesignSupport.
     */
    public void buildDesignSupport() {
        JSONObject json = new JSONObject();
        json.put("imported", true);
        for (Attribute attr : getAttributes()) {
            if (attr.getAdditionalProperties().get(DbTable.UNMAPPED_COLUMN_PROP) != null) {
                JSONArray unmappedColumns = json.optJSONArray("unmappedColumns");
                if (unmappedColumns == null) {
                    unmappedColumns = new JSONArray();
                    json.put("unmappedColumns", unmappedColumns);
                }
                unmappedColumns.put(attr.getColumn());
            }
        }
        setDesignSupport(json);
    }

    public DbTable deepCopy(DbTable from) {
        // The cast relies on Entity.copy returning a DbTable. The steps that follow give the
        // result its own collections, filled from the from argument rather than from this.
        DbTable res = (DbTable)super.copy(from);

        //deep copy of collections
        res.dependentTables = new LinkedHashSet<>();
        for (String dependentTable : from.dependentTables) {
            res.dependentTables.add(dependentTable);
        }

        res.primaryKeys = new HashSet<>();
        for (String primaryKey : from.primaryKeys) {
            res.primaryKeys.add(primaryKey);
        }

        res.statuses = new LinkedHashMap<>();
        for (Map.Entry<StatusCode, String> entry : from.statuses.entrySet()){
            res.statuses.put(entry.getKey(), entry.getValue());
        }

        res.systemAttrInfoMap = new HashMap<>();
        for (Map.Entry<String, ModelAttribute> entry : from.systemAttrInfoMap.entrySet()){
            // Values go through the ModelAttribute copy constructor, so flags and types edited on
            // the copy do not reach the source.
            res.systemAttrInfoMap.put(entry.getKey(), new ModelAttribute(entry.getValue()));
        }

        res.standardScreensType = from.standardScreensType;

        // A null foreignKeys stays null. Otherwise the set is new, but its ForeignKey elements are
        // the same objects.
        res.foreignKeys = from.foreignKeys == null ? null : new HashSet<>(from.foreignKeys);
        res.pkName = from.pkName;

        return res;
    }

}
