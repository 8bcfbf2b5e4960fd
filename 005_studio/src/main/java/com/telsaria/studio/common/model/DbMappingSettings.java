/*
 * Holds the settings that map the standard system attributes (uuid, createTs, createdBy, version,
 * updateTs, updatedBy, deleteTs, deletedBy) to database column names, together with a target
 * package for generated entities and a list of columns to leave unmapped.
 * getSystemColumnByAttrName translates an attribute name into its configured column, and isEmpty
 * reports whether any mapping at all has been set. The package name plays no part in either.
 */
package com.telsaria.studio.common.model;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class DbMappingSettings {
    /**
     * PACKAGE_NAME and EXCLUDE_MAPPING_COLUMNS spell the matching field names; EMPTY is the bean
     * property name that the isEmpty getter yields under JavaBeans naming.
     */
    public final static String PACKAGE_NAME = "packageName";
    public final static String EMPTY = "empty";
    public final static String EXCLUDE_MAPPING_COLUMNS = "excludeMappingColumns";

    private String packageName;
    /**
     * Each column field stays null until set; null or blank means that system attribute has no
     * mapped column.
     */
    private String uuidColumn;
    private String createTsColumn;
    private String createdByColumn;
    private String versionColumn;
    private String updateTsColumn;
    private String updatedByColumn;
    private String deleteTsColumn;
    private String deletedByColumn;
    /**
     * Created with the object and never replaced, since there is no setter; it is changed only
     * through the list that getExcludeMappingColumns returns.
     */
    private List<String> excludeMappingColumns = new ArrayList<>();

    /**
     * Leaves the package name null; only the project constructor derives one.
     */
    public DbMappingSettings() {

    }

    /**
     * Appends ".entity" to the project's root package, so "org.example.app" becomes
     * "org.example.app.entity"; a null project throws.
     */
    public DbMappingSettings(Project project) {
        packageName = project.getRootPackage() + ".entity";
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

    /**
     * Returns the stored list itself, so callers add or remove excluded columns directly on it.
     */
    public List<String> getExcludeMappingColumns() {
        return excludeMappingColumns;
    }

    /**
     * Whitespace-only column names count as unset, and packageName is ignored, so settings holding
     * only a package still report empty.
     */
    public boolean isEmpty() {
        return StringUtils.isBlank(uuidColumn)
                && StringUtils.isBlank(createTsColumn)
                && StringUtils.isBlank(createdByColumn)
                && StringUtils.isBlank(versionColumn)
                && StringUtils.isBlank(updateTsColumn)
                && StringUtils.isBlank(updatedByColumn)
                && StringUtils.isBlank(deleteTsColumn)
                && StringUtils.isBlank(deletedByColumn)
                && excludeMappingColumns.isEmpty();
    }

    @Nullable
    public String getSystemColumnByAttrName(@Nonnull String attrName) {
        switch (attrName) {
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
            default:
                return null;
        }
    }
}
