/*
 * Mutable settings for mapping database tables to entities: a target package, the column names
 * that fill standard system attributes, and columns to leave out of the mapping. isEmpty looks
 * only at the columns and the exclude list, not the package. getSystemColumnByAttrName turns a
 * fixed set of attribute names into the configured column names.
 */
package com.telsaria.studio.backend.model;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class DbMappingSettings {

    /**
     * The text of these keys equals the field names packageName and excludeMappingColumns.
     */
    public final static String PACKAGE_NAME = "packageName";
    public final static String EMPTY = "empty";
    public final static String EXCLUDE_MAPPING_COLUMNS = "excludeMappingColumns";

    private String packageName;
    /**
     * Each system column name is null until set; a null or blank value counts as unset in isEmpty.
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
     * Created non-null and never replaced, since there is no setter; isEmpty relies on it not
     * being null.
     */
    private List<String> excludeMappingColumns = new ArrayList<>();

    /**
     * Leaves the package and every column null, with an empty exclude list.
     */
    public DbMappingSettings() {
    }

    public DbMappingSettings(StudioProject project) {
        // A root package of com.example gives com.example.entity.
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

    /**
     * Returns the backing list itself, so callers add or remove excluded columns directly on it.
     */
    public List<String> getExcludeMappingColumns() {
        return excludeMappingColumns;
    }

    public boolean isEmpty() {
        // Blank covers null, empty and whitespace-only values. A settings object with only a
        // package set still counts as empty.
        return StringUtils.isBlank(uuidColumn) && StringUtils.isBlank(createTsColumn)
                && StringUtils.isBlank(createdByColumn) && StringUtils.isBlank(versionColumn)
                && StringUtils.isBlank(updateTsColumn) && StringUtils.isBlank(updatedByColumn)
                && StringUtils.isBlank(deleteTsColumn) && StringUtils.isBlank(deletedByColumn)
                && excludeMappingColumns.isEmpty();
    }

    @Nullable
    public String getSystemColumnByAttrName(@Nonnull String attrName) {
        // The match is exact and case-sensitive, so "UUID" is unknown. Null comes back both for
        // unknown names and for known attributes whose column is unset. A null name would make the
        // string switch throw, hence the non-null requirement.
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
