/*
 * Reads JDBC schema metadata for one RDBMS data store, limited to that store's default schema:
 * columns, primary keys, imported and exported foreign keys, tables and indexes. Each of these
 * queries goes through compute, which caches the result under a string key while a connection has
 * been supplied through setConnection. Without a connection, compute opens a short-lived one and
 * caches nothing. Setting a connection clears the cache, so entries fetched through an earlier
 * connection are not reused. Callers get an empty collection rather than null from every query
 * except getPrimaryKeys.
 */
package com.telsaria.studio.backend.ed.ddl.metadata;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.util.CacheHolder;
import com.telsaria.studio.backend.util.Preconditions;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StudioDbMetaData {
    private static final Logger log = Logger.getInstance(StudioDbMetaData.class);

    /**
     * Results keyed by query name, plus a lowercased table name or an entity fqn where the query
     * is per table; emptied by setConnection.
     */
    private final CacheHolder cacheHolder = new CacheHolder();
    private final Project project;
    private final DbManager dbManager;
    /**
     * Default schema of the data store; every metadata query is restricted to it.
     */
    private final String schema;
    private final RdbmsStore dataStore;
    @Nullable
    private Connection connection;

    public StudioDbMetaData(Project project, RdbmsStore dataStore) {
        this.project = project;
        this.dataStore = dataStore;
        dbManager = DbManager.getInstance(project);
        schema = DbManager.getDefaultSchema(dataStore);
    }

    @Nullable
    public Connection getConnection() {
        return connection;
    }

    /**
     * Clears the cache even when the same connection is passed again, so the next lookups query
     * the database afresh.
     */
    public void setConnection(@Nullable Connection connection) {
        this.connection = connection;
        cacheHolder.reset();
    }

    /**
     * Compares the requested name with every table in the schema through
     * DbIdentifierHelper.compareIdentifier and returns the first hit's columns, reusing one cached
     * schema-wide scan; an unknown table yields an empty list.
     */
    @NotNull
    public Collection<DbColumn> getColumns(String tableName) {
        return StreamEx.of(getColumns().entrySet())
                .findFirst(entry -> DbIdentifierHelper.compareIdentifier(entry.getKey(), tableName)).map(Map.Entry::getValue)
                .orElse(Collections.emptyList());
    }

    /**
     * One scan with % patterns loads every column of every table in the schema, grouped by table
     * name as the driver reports it; rows without a table name are dropped.
     */
    @NotNull
    private Map<String, List<DbColumn>> getColumns() {
        return compute("metaData.getColumns", (dbMetaData, catalog) -> {
            Map<String, List<DbColumn>> tableColumns = new HashMap<>();
            try (ResultSet rs = dbMetaData.getColumns(catalog, schema, "%", "%")) {
                while (rs.next()) {
                    String dbTableName = rs.getString("TABLE_NAME");
                    if (StringUtil.isEmpty(dbTableName)) {
                      continue;
                    }
                    // A null COLUMN_NAME becomes an empty string, and the last argument is true
                    // only when IS_NULLABLE is exactly NO, so the empty value JDBC uses for
                    // unknown gives false.
                    tableColumns.computeIfAbsent(dbTableName, s -> new ArrayList<>()).add(
                            new DbColumn(Strings.nullToEmpty(rs.getString("COLUMN_NAME")), rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"), rs.getString("IS_NULLABLE").equals("NO"))
                    );
                }
            }

            return Collections.unmodifiableMap(tableColumns);
        });
    }

    /**
     * Cached per entity fqn, with the table name from DbManager.convertDbIdentifierCase applied to
     * the entity. Columns keep row order with repeats collapsed, and the constraint name is the
     * last row's PK_NAME. No rows, or a null PK_NAME on the last row, gives null.
     */
    @Nullable
    public DbPrimaryKey getPrimaryKeys(Entity entity) {
        return compute("metaData.getPrimaryKeys:" + entity.getFqn(), (dbMetaData, catalog) -> {
            Set<String> columnNames = new LinkedHashSet<>();
            String constraintName = null;
            try (ResultSet rs = dbMetaData.getPrimaryKeys(catalog, schema, DbManager.convertDbIdentifierCase(dataStore.getDbProperties(), entity))) {
                while (rs.next()) {
                    String columnName = rs.getString("COLUMN_NAME");
                    constraintName = rs.getString("PK_NAME");
                    columnNames.add(columnName);
                }
            }
            return constraintName == null ? null : new DbPrimaryKey(constraintName, columnNames);
        });
    }

    /**
     * The cache key lowercases the table name, so Order and ORDER share one entry, while the query
     * itself uses the name cased by convertDbIdentifierCase. Column and table names are trimmed to
     * empty strings, FK_NAME is kept as returned, and DELETE_RULE is the driver's integer code.
     */
    @NotNull
    public Collection<DbImportedKey> getImportedKeys(String dbTable) {
        return compute("metaData.getImportedKeys:" + StringUtil.toLowerCase(dbTable), (dbMetaData, catalog) -> {
            List<DbImportedKey> importedKeys = new ArrayList<>();
            try (ResultSet rs = dbMetaData.getImportedKeys(catalog, schema, DbManager.convertDbIdentifierCase(dataStore.getDbProperties(), dbTable))) {
                while (rs.next()) {
                    String fkColumnName = StringUtils.trimToEmpty(rs.getString("FKCOLUMN_NAME"));
                    String pkTableName = StringUtils.trimToEmpty(rs.getString("PKTABLE_NAME"));
                    String pkColumnName = StringUtils.trimToEmpty(rs.getString("PKCOLUMN_NAME"));
                    importedKeys.add(new DbImportedKey(fkColumnName, pkTableName, pkColumnName,
                            rs.getString("FK_NAME"), StringUtils.trimToEmpty(rs.getString("FKTABLE_NAME")),
                            rs.getInt("DELETE_RULE")));
                }
            }
            return Collections.unmodifiableList(importedKeys);
        });
    }


    /**
     * Cached under the lowercased table name; each result row becomes one ConstraintInfo, kept in
     * the order the driver returns them.
     */
    @NotNull
    public Collection<ConstraintInfo> getExportedKeys(String dbTable) {
        return compute("metaData.getExportedKeys:" + StringUtil.toLowerCase(dbTable), (dbMetaData, catalog) -> {
            Set<ConstraintInfo> exportedKeys = new LinkedHashSet<>();
            try (ResultSet rs = dbMetaData.getExportedKeys(dbMetaData.getConnection().getCatalog(), schema, DbManager.convertDbIdentifierCase(dataStore.getDbProperties(), dbTable))) {
                while (rs.next()) {
                    ConstraintInfo constraintInfo = new ConstraintInfo();
                    constraintInfo.constraintName = rs.getString("FK_NAME");
                    constraintInfo.fkTableName = rs.getString("FKTABLE_NAME");
                    constraintInfo.fkColumnName = rs.getString("FKCOLUMN_NAME");
                    exportedKeys.add(constraintInfo);
                }
            }
            return Collections.unmodifiableSet(exportedKeys);
        });
    }

    /**
     * Tables of every type in DbTable.Type.ids() are cached under one key whatever the arguments,
     * and the requested types are filtered afresh on each call. No types, or a null array, returns
     * everything; getTables(t) keeps only tables whose type equals t.
     */
    @NotNull
    public Collection<DbTable> getTables(DbTable.Type ... types) {
        return compute("metaData.getTables", (dbMetaData, catalog) -> {
            List<DbTable> resultTables = new ArrayList<>();

            try (ResultSet rs = dbMetaData.getTables(catalog, schema,"%", DbTable.Type.ids())) {
                while (rs.next()) {
                    String tableName = rs.getString("TABLE_NAME");
                    String tableType = rs.getString("TABLE_TYPE");
                    resultTables.add(new DbTable(tableName, DbTable.Type.fromById(tableType)));
                }
            }
            return Collections.unmodifiableList(resultTables);
        }).stream().filter(it -> types == null || types.length == 0 || Arrays.asList(types).contains(it.getType()))
                .collect(Collectors.toList());
    }

    /**
     * Fails through Preconditions when no connection has been set; unlike compute it never opens
     * one.
     */
    @NotNull
    public DatabaseMetaData getMetaData() throws SQLException {
        Preconditions.checkNotNullArgument(connection, "Connection is null in studio Database Meta Data");
        return connection.getMetaData();
    }

    @SneakyThrows
    public <T> T compute(String key, MetaDataComputable<T> resultComputable) {
        if (connection == null) {
            log.warn("Connection is null in studio Database Meta Data. A new DB connection will be created.");
            try (Connection conn = dbManager.getConnection(dataStore)) {
                return resultComputable.compute(conn.getMetaData(), conn.getCatalog());
            }
        }

        Ref<SQLException> exceptionRef = new Ref<>();
        T result = cacheHolder.getValue(key, () -> {
            try {
                return resultComputable.compute(connection.getMetaData(), connection.getCatalog());
            } catch (SQLException throwables) {
                exceptionRef.set(throwables);
                return null;
            }
        });

        if (!exceptionRef.isNull()) {
            throw exceptionRef.get();
        }
        return result;
    }

    /**
     * getIndexInfo is called with unique false and approximate false, asking for all indexes with
     * accurate data. Rows sharing an index name are merged, so (IDX_A,c1), (IDX_A,c2), (IDX_B,c3)
     * give IDX_A with c1 and c2, then IDX_B with c3, in first-seen order.
     */
    @NotNull
    public Collection<DbIndexInfo> getIndexes(String dbTableName) {
        return compute("metaData.getIndexes:" + StringUtil.toLowerCase(dbTableName), (dbMetaData, catalog) -> {
            List<DbIndexInfo> indexes = new ArrayList<>();
            try (ResultSet rs = dbMetaData.getIndexInfo(dbMetaData.getConnection().getCatalog(), schema,
                    DbManager.convertDbIdentifierCase(dataStore.getDbProperties(), dbTableName), false, false)) {
                while (rs.next()) {
                    String indexName = rs.getString("INDEX_NAME");
                    String columnName = rs.getString("COLUMN_NAME");
                    // Rows without an index or column name, such as JDBC table statistics rows,
                    // are skipped.
                    if (Strings.isNullOrEmpty(indexName) || Strings.isNullOrEmpty(columnName)) {
                        continue;
                    }
                    DbIndexInfo indexInfo = StreamEx.of(indexes).findFirst(item -> item.getName().equals(indexName))
                            .orElse(null);
                    if (indexInfo == null) {
                        // Uniqueness is taken from the first row seen for the index; a NON_UNIQUE
                        // of false means unique.
                        indexInfo = new DbIndexInfo(indexName, !rs.getBoolean("NON_UNIQUE"));
                        indexes.add(indexInfo);
                    }
                    indexInfo.getColumnNames().add(columnName);
                }
            }
            return Collections.unmodifiableList(indexes);
        });
    }

    /**
     * Query callback given the metadata and the connection's catalog; any SQLException it throws
     * is passed on by compute.
     */
    public interface MetaDataComputable<T> {
        T compute(DatabaseMetaData databaseMetaData, String catalog) throws SQLException;
    }
}
