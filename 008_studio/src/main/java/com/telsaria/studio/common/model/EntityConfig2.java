/*
 * Keeps column-name settings for entity system columns, an entity package name and a list of
 * columns to leave out of mapping. The project constructor derives the package from the project's
 * root package. getSystemColumn looks a setting up by a fixed key, and isEmpty reports whether any
 * column setting or exclusion is present.
 */
package com.telsaria.studio.common.model;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class EntityConfig2 {

    public static final String PACKAGE_NAME = "packageName";
    public static final String EMPTY = "empty";
    public static final String EXCLUDE_MAPPING_COLUMNS = "excludeMappingColumns";

    private String packageName;

    private String uuidColumn;

    private String createTsColumn;

    private String createdByColumn;

    private String versionColumn;

    private String updateTsColumn;

    private String updatedByColumn;

    private String deleteTsColumn;

    private String deletedByColumn;

    /**
     * Starts empty and has no setter, so it is never null. Callers change it through the live list
     * that getExcludeMappingColumns returns.
     */
    private List<String> excludeMappingColumns = new ArrayList<>();

    public EntityConfig2() {
    }

    /**
     * Appends ".entity" to the root package, e.g. root "app.core" gives "app.core.entity". The
     * column settings stay null.
     */
    public EntityConfig2(Project project) {
        this.packageName = project.getRootPackage() + ".entity";
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getUuidColumn() {
        return uuidColumn;
    }

    public void setUuidColumn(String uuidColumn) {
        this.uuidColumn = uuidColumn;
    }

    public String getCreateTsColumn() {
        return createTsColumn;
    }

    public void setCreateTsColumn(String createTsColumn) {
        this.createTsColumn = createTsColumn;
    }

    public String getCreatedByColumn() {
        return createdByColumn;
    }

    public void setCreatedByColumn(String createdByColumn) {
        this.createdByColumn = createdByColumn;
    }

    public String getVersionColumn() {
        return versionColumn;
    }

    public void setVersionColumn(String versionColumn) {
        this.versionColumn = versionColumn;
    }

    public String getUpdateTsColumn() {
        return updateTsColumn;
    }

    public void setUpdateTsColumn(String updateTsColumn) {
        this.updateTsColumn = updateTsColumn;
    }

    public String getUpdatedByColumn() {
        return updatedByColumn;
    }

    public void setUpdatedByColumn(String updatedByColumn) {
        this.updatedByColumn = updatedByColumn;
    }

    public String getDeleteTsColumn() {
        return deleteTsColumn;
    }

    public void setDeleteTsColumn(String deleteTsColumn) {
        this.deleteTsColumn = deleteTsColumn;
    }

    public String getDeletedByColumn() {
        return deletedByColumn;
    }

    public void setDeletedByColumn(String deletedByColumn) {
        this.deletedByColumn = deletedByColumn;
    }

    public List<String> getExcludeMappingColumns() {
        return excludeMappingColumns;
    }

    /**
     * packageName is not consulted. StringUtils.isBlank treats null, empty and whitespace-only
     * values as blank, so a config whose only setting is versionColumn = " " still counts as
     * empty. A single excluded column makes it non-empty.
     */
    public boolean isEmpty() {
        return StringUtils.isBlank(uuidColumn) &&
                StringUtils.isBlank(createTsColumn) &&
                StringUtils.isBlank(createdByColumn) &&
                StringUtils.isBlank(versionColumn) &&
                StringUtils.isBlank(updateTsColumn) &&
                StringUtils.isBlank(updatedByColumn) &&
                StringUtils.isBlank(deleteTsColumn) &&
                StringUtils.isBlank(deletedByColumn) &&
                excludeMappingColumns.isEmpty();
    }

    /**
     * Keys are the camel-case system field names, e.g. "updatedBy" returns updatedByColumn. An
     * unknown key returns null, and a null key makes the String switch throw NullPointerException.
     * The result may also be null when the matching setting is unset.
     */
    @Nullable
    public String getSystemColumn(@Nonnull String columnKey) {
        switch (columnKey) {
            case "uuid":
                return uuidColumn;
            case "createTs":
                return createTsColumn;
            case "createdBy":
                return createdByColumn;
            case "version":
                return versionColumn;
            case "updateTs":
                return updateTsColumn;
            case "updatedBy":
                return updatedByColumn;
            case "deleteTs":
                return deleteTsColumn;
            case "deletedBy":
                return deletedByColumn;
        }
        return null;
    }
}
