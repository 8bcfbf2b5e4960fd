/*
 * Holds the seven descriptive strings of a database type, fixed in the constructor and returned
 * unchanged by the getters. Subclasses supply the rest of the DbType behaviour. Their constructors
 * only choose these values. toString returns the caption, so any list or log that prints a type
 * shows its display name.
 */
package com.telsaria.studio.backend.model.dbtype;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractDbType implements DbType {
    /**
     * Protected fields, so subclasses can read or replace them directly. The id, caption and DBMS
     * id must be non-null, while the other four may be null when a type has no such part.
     */
    protected String caption;
    protected String id;
    protected String cubaDbmsId;
    protected String urlPrefix;
    protected String dbmsVersion;
    protected String startSeparator;
    protected String paramSeparator;

    public AbstractDbType(@NotNull String caption, @NotNull String id, @NotNull String cubaDbmsId,
                          @Nullable String urlPrefix, @Nullable String dbmsVersion,
                          @Nullable String startSeparator, @Nullable String paramSeparator) {
        this.caption = caption;
        this.id = id;
        this.cubaDbmsId = cubaDbmsId;
        this.urlPrefix = urlPrefix;
        this.dbmsVersion = dbmsVersion;
        this.startSeparator = startSeparator;
        this.paramSeparator = paramSeparator;
    }

    @Override
    public @NotNull String getCaption() {
        return caption;
    }

    @Override
    public @NotNull String getId() {
        return id;
    }

    @Override
    public @NotNull String getCubaDbmsId() {
        return cubaDbmsId;
    }

    @Override
    public @Nullable String getUrlPrefix() {
        return urlPrefix;
    }

    @Override
    public @Nullable String getDbmsVersion() {
        return dbmsVersion;
    }

    @Override
    public @Nullable String getStartSeparator() {
        return startSeparator;
    }

    @Override
    public @Nullable String getParamSeparator() {
        return paramSeparator;
    }

    @Override
    public String toString() {
        return caption;
    }
}
