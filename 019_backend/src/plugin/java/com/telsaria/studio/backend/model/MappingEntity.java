/*
 * Extends the entity model with state used when mapping database tables to entities. That state
 * covers dependent tables, primary keys, imported keys, the PK name, inheritance system attribute
 * info, the requested standard screens, and an ordered set of mapping statuses, each with an
 * optional description. Status levels (SUCCESSFUL, WARN, ERROR) let callers ask whether any
 * warning or error was recorded. copyFrom makes independent copies of the collections, so an
 * edited copy does not disturb its source. Attributes flagged with the unmapped-column property
 * can be dropped or turned into the unmapped-columns set.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.dbfirst.ImportedKey;
import com.telsaria.studio.common.model.InheritanceSystemAttrInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

public class MappingEntity extends EntityModel {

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
     * Insertion-ordered, so getStatus lists statuses in the order they were first added.
     */
    private Map<Status, String> statusMap = new LinkedHashMap<>();

    private StandardScreensType standardScreensType;

    private Map<String, InheritanceSystemAttrInfo> inheritanceSystemAttrInfoMap = new HashMap<>();

    private Set<ImportedKey> importedKeys = new HashSet<>();

    private String pkName;

    /**
     * Callback stored with the model and copied by reference in copyFrom.
     */
    private Runnable saveModelAction;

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

    /**
     * Collects matches first and removes them afterwards, because removing while iterating the
     * attribute list would fail. Attributes whose additional properties hold a non-null
     * UNMAPPED_COLUMN value are removed.
     */
    public void removeUnmappedAttributes() {
        ArrayList<EntityAttribute> toRemove = new ArrayList<>();

        for (EntityAttribute attribute : attributes) {
            if (attribute.getAdditionalProperties().get(UNMAPPED_COLUMN) != null) {
                toRemove.add(attribute);
            }
        }

        attributes.removeAll(toRemove);
    }


    public MappingEntity() {
    }

    /**
     * Field initializers run first, then copyFrom replaces every field from other.
     */
    public MappingEntity(MappingEntity other) {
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

    /**
     * Returns a fresh list, so changing it does not alter the stored statuses.
     */
    @Nonnull
    public List<Status> getStatus() {
        return new ArrayList<>(statusMap.keySet());
    }

    @Nullable
    public String getStatusDescription(Status status) {
        return statusMap.get(status);
    }

    /**
     * The first description recorded for a status is kept. A repeated add, even with a different
     * description, is ignored; for example, adding (CHOOSE_PK, "a") and then (CHOOSE_PK, "b")
     * leaves "a".
     */
    public void addStatus(Status status, @Nullable String description) {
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
     * True if any recorded status has WARN level. hasStatusError below does the same for ERROR.
     */
    public boolean hasStatusWarn() {
        for (Status status : statusMap.keySet()) {
            if (status.getLevel() == StatusLevel.WARN) {
                return true;
            }
        }
        return false;
    }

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
     * Sets the unmapped columns to the clear DB column names of attributes flagged
     * UNMAPPED_COLUMN, in attribute order.
     */
    public void fillDesignSupport() {
        setUnmappedColumns(StreamEx.of(getAttributes())
                .filter(a -> a.getAdditionalProperties().get(UNMAPPED_COLUMN) != null)
                .map(EntityAttribute::getClearDbColumn)
                .collect(Collectors.toCollection(LinkedHashSet::new)));
    }

    public Runnable getSaveModelAction() {
        return saveModelAction;
    }

    public void setSaveModelAction(Runnable saveModelAction) {
        this.saveModelAction = saveModelAction;
    }

    /**
     * Copies the base entity state through EntityModel.copyFrom, then replaces every
     * mapping-specific field. Sets and maps become new containers, and each
     * InheritanceSystemAttrInfo is copied individually. standardScreensType, pkName and
     * saveModelAction are shared values. The cast relies on super.copyFrom returning this
     * MappingEntity.
     */
    public MappingEntity copyFrom(MappingEntity sourceModel) {
        MappingEntity targetModel = (MappingEntity)super.copyFrom(sourceModel);
        targetModel.dependentTables = new LinkedHashSet<>(sourceModel.dependentTables);
        targetModel.primaryKeys = new HashSet<>(sourceModel.primaryKeys);
        targetModel.statusMap = new LinkedHashMap<>(sourceModel.statusMap);
        targetModel.inheritanceSystemAttrInfoMap
                = new HashMap<>(sourceModel.inheritanceSystemAttrInfoMap.size());
        for (Map.Entry<String, InheritanceSystemAttrInfo> entry : sourceModel.inheritanceSystemAttrInfoMap.entrySet()) {
            targetModel.inheritanceSystemAttrInfoMap.put(
                    entry.getKey(), new InheritanceSystemAttrInfo(entry.getValue()));
        }
        targetModel.standardScreensType = sourceModel.standardScreensType;
        targetModel.importedKeys = new HashSet<>(sourceModel.importedKeys);
        targetModel.pkName = sourceModel.pkName;
        targetModel.saveModelAction = sourceModel.saveModelAction;
        return targetModel;
    }

    /**
     * Each status carries a fixed level that decides whether hasStatusWarn or hasStatusError
     * reports it.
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

        /**
         * Matches the display text case-insensitively, so "entity editor" yields EDITOR. Text that
         * matches no constant, or null, gives null.
         */
        @Nullable
        public static StandardScreensType fromPresentation(String presentation) {
            return Arrays.stream(StandardScreensType.values())
                    .filter(e -> e.presentation.equalsIgnoreCase(presentation))
                    .findFirst().orElse(null);
        }

        /**
         * Returns the display text, so fromPresentation(x.toString()) gives back x.
         */
        @Override
        public String toString() {
            return presentation;
        }
    }
}
