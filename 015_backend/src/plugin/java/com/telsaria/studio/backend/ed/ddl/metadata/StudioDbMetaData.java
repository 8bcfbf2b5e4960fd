/*
 * Reads table, column, key and index metadata for one RDBMS data store's default schema through
 * JDBC DatabaseMetaData and returns it as model objects. Every query goes through compute. When
 * the caller has set a connection, compute runs a MetaDataComputable on it and passes the result
 * through the cache holder under a string key. When no connection is set, compute opens a
 * short-lived connection from DbManager and does no caching. Column and table lookups fetch the
 * whole schema in one query and filter in memory, while key and index lookups query per table;
 * setConnection resets the cache holder.
 */
package com.telsaria.studio.backend.ed.ddl.metadata;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.util.CacheHolder;
import com.telsaria.studio.common.Preconditions;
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

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StudioDbMetaData {

    private static final Logger log = Logger.getInstance(StudioDbMetaData.class);

    /**
     * Holds results under keys such as "metaData.getColumns" or "metaData.getIndexes:orders";
     * consulted only while a connection is set.
     */
    private final CacheHolder cacheHolder = new CacheHolder();

    private final Project project;
    private final DbManager dbManager;
    private final String schema;
    private final RdbmsStore dataStore;

    /**
     * Supplied by the caller and never opened or closed in this class; when null, compute opens
     * and closes its own connection per call.
     */
    @Nullable
    private Connection connection;

    public StudioDbMetaData(Project project, RdbmsStore dataStore) {
        this.project = project;
        this.dataStore = dataStore;
        this.dbManager = DbManager.getInstance(project);
        // Passed as the schema to every metadata query below, while the catalog comes from
        // whichever connection is in use.
        this.schema = DbManager.getDefaultSchema(dataStore);
    }

    @Nullable
    public Connection getConnection() {
        return connection;
    }

    /**
     * Resetting on every change, including to null, keeps results read through an earlier
     * connection from being returned for a new one.
     */
    public void setConnection(@Nullable Connection connection) {
        this.connection = connection;
        this.cacheHolder.reset();
    }

    /**
     * Matches the name against the map keys with DbIdentifierHelper.compareIdentifier rather than
     * exact equality, and returns an empty list when no table matches; with a HashMap, which of
     * several matches wins is not fixed by insertion order.
     */
    @NotNull
    public Collection<DbColumn> getColumns(String table) {
        return StreamEx.of(getColumns().entrySet())
                .findFirst(entry -> DbIdentifierHelper.compareIdentifier(entry.getKey(), table))
                .map(Map.Entry::getValue)
                .orElse(Collections.emptyList());
    }

    @NotNull
    private Map<String, List<DbColumn>> getColumns() {
        // The "%" patterns load columns for every table in the schema under one cache key, so
        // later calls for other tables need no further query.
        return compute("metaData.getColumns", (metaData, catalog) -> {
            Map<String, List<DbColumn>> columnInfoMap = new HashMap<>();
            try (ResultSet columns = metaData.getColumns(catalog, schema, "%", "%")) {
                while (columns.next()) {
                    String table = columns.getString("TABLE_NAME");
                    // Rows without a table name cannot be grouped and are dropped.
                    if (StringUtil.isEmpty(table)) {
                        continue;
                    }
                    // getInt yields 0 for SQL NULL, so a missing size or scale reads as 0; the
                    // last argument is true only for IS_NULLABLE exactly "NO", so both "YES" and
                    // "" give false.
                    columnInfoMap.computeIfAbsent(table, key -> new ArrayList<>())
                            .add(new DbColumn(
                                            Strings.nullToEmpty(columns.getString("COLUMN_NAME")),
                                            columns.getString("TYPE_NAME"),
                                            columns.getInt("COLUMN_SIZE"),
                                            columns.getInt("DECIMAL_DIGITS"),
                                            columns.getString("IS_NULLABLE").equals("NO")
                                    )
                            );
                }
            }
            return Collections.unmodifiableMap(columnInfoMap);
        });
    }


    @Nullable
    public DbPrimaryKey getPrimaryKeys(Entity entity) {
        // Cached per entity FQN; the table name sent to the driver is the entity converted to the
        // identifier case the store's properties require.
        return compute("metaData.getPrimaryKeys:" + entity.getFqn(), (metaData, catalog) -> {
            Set<String> pkColumns = new LinkedHashSet<>();
            String constraintName = null;
            try (ResultSet rs = metaData.getPrimaryKeys(catalog, schema,
                    DbManager.convertDbIdentifierCase(dataStore.getDbProperties(), entity))) {
                while (rs.next()) {
                    String columnName = rs.getString("COLUMN_NAME");
                    // All rows of one primary key share its PK_NAME, so keeping the last is
                    // enough; a table with no rows leaves it null and the method returns null
                    // rather than an empty key.
                    constraintName = rs.getString("PK_NAME");
                    pkColumns.add(columnName);
                }
            }
            return constraintName == null ? null : new DbPrimaryKey(constraintName, pkColumns);
        });
    }

    @NotNull
    public Collection<DbImportedKey> getImportedKeys(String table) {
        // The cache key is lowercased, so "Orders" and "ORDERS" share one entry even though the
        // driver call uses the converted case.
        return compute("metaData.getImportedKeys:" + StringUtil.toLowerCase(table), (metaData, catalog) -> {
            List<DbImportedKey> importedKeys = new ArrayList<>();
            try (ResultSet rs = metaData.getImportedKeys(catalog, schema,
                    DbManager.convertDbIdentifierCase(dataStore.getDbProperties(), table))) {
                while (rs.next()) {
                    // Names are trimmed and null becomes "", while FK_NAME passes through as is
                    // and may be null.
                    String fkColumn = StringUtils.trimToEmpty(rs.getString("FKCOLUMN_NAME"));
                    String pkTable = StringUtils.trimToEmpty(rs.getString("PKTABLE_NAME"));
                    String pkColumn = StringUtils.trimToEmpty(rs.getString("PKCOLUMN_NAME"));
                    String constraintName = rs.getString("FK_NAME");
                    String fkTableName = StringUtils.trimToEmpty(rs.getString("FKTABLE_NAME"));
                    importedKeys.add(new DbImportedKey(fkColumn, pkTable, pkColumn, constraintName, fkTableName, rs.getInt("DELETE_RULE")));
                }
            }
            return Collections.unmodifiableList(importedKeys);
        });
    }

    @NotNull
    public Collection<ConstraintInfo> getExportedKeys(String table) {
        // The catalog here is read again from the metadata's own connection instead of using the
        // catalog argument.
        return compute("metaData.getExportedKeys:" + StringUtil.toLowerCase(table), ((metaData, catalog) -> {
            Set<ConstraintInfo> importedKeys = new LinkedHashSet<>();
            try (ResultSet rs = metaData.getExportedKeys(metaData.getConnection().getCatalog(), schema,
                    DbManager.convertDbIdentifierCase(dataStore.getDbProperties(), table))) {
                while (rs.next()) {
                    ConstraintInfo ci = new ConstraintInfo();
                    ci.constraintName = rs.getString("FK_NAME");
                    ci.fkTableName = rs.getString("FKTABLE_NAME");
                    ci.fkColumnName = rs.getString("FKCOLUMN_NAME");
                    importedKeys.add(ci);
                }
            }
            return Collections.unmodifiableSet(importedKeys);
        }));
    }

    @NotNull
    public Collection<DbTable> getTables(DbTable.Type... types) {
        Collection<DbTable> currentTables = compute("metaData.getTables", (metaData, catalog) -> {
            List<DbTable> tables = new ArrayList<>();

            // All tables of every type in DbTable.Type.ids() are cached together, and the
            // requested types are applied afterwards, so different filters share one entry.
            try (ResultSet rs = metaData.getTables(catalog, schema, "%", DbTable.Type.ids())) {
                while (rs.next()) {
                    String table = rs.getString("TABLE_NAME");
                    String tableType = rs.getString("TABLE_TYPE");
                    tables.add(new DbTable(table, DbTable.Type.fromById(tableType)));
                }
            }

            return Collections.unmodifiableList(tables);
        });

        // A null or empty array returns every cached table, while getTables(T) keeps only rows
        // whose mapped type equals T; each call builds a new list.
        return currentTables.stream()
                .filter(table -> types == null
                        || types.length == 0
                        || Arrays.asList(types).contains(table.getType()))
                .collect(Collectors.toList());
    }

    @NotNull
    public DatabaseMetaData getMetaData() throws SQLException {
        // No fallback here: with no connection set this throws, whereas compute would open a
        // temporary connection.
        Preconditions.checkNotNullArgument(connection, "Connection is null in studio Database Meta Data");
        return connection.getMetaData();
    }

    @SneakyThrows
    public <T> T compute(String key, MetaDataComputable<T> computable) {
        // The connection opened here serves this call alone, is closed by try-with-resources, and
        // its result bypasses the cache.
        if (connection == null) {
            log.warn("Connection is null in studio Database Meta Data. A new DB connection will be created.");
            try (Connection conn = dbManager.getConnection(dataStore)) {
                return computable.compute(conn.getMetaData(), conn.getCatalog());
            }
        }

        // The cache supplier cannot throw SQLException, so a failure is stored here, the supplier
        // returns null, and the exception is rethrown after getValue returns.
        Ref<SQLException> exceptionRef = new Ref<>();

        T value = cacheHolder.getValue(key, () -> {
            try {
                return computable.compute(connection.getMetaData(), connection.getCatalog());
            } catch (SQLException e) {
                exceptionRef.set(e);
                return null;
            }
        });

        if (exceptionRef.get() != null) {
            throw exceptionRef.get();
        }

        return value;
    }

    @NotNull
    public Collection<DbIndexInfo> getIndexes(String table) {
        return compute("metaData.getIndexes:" + StringUtil.toLowerCase(table), (metaData, catalog) -> {
            List<DbIndexInfo> ret = new ArrayList<>();
            // The two false flags ask for all indexes, unique or not, without approximate
            // statistics.
            try (ResultSet rs = metaData.getIndexInfo(metaData.getConnection().getCatalog(), schema,
                    DbManager.convertDbIdentifierCase(dataStore.getDbProperties(), table), false, false)) {
                while (rs.next()) {
                    String indexName = rs.getString("INDEX_NAME");
                    String columnName = rs.getString("COLUMN_NAME");
                    // Rows missing an index or column name are skipped.
                    if (!Strings.isNullOrEmpty(indexName) && !Strings.isNullOrEmpty(columnName)) {
                        // Each index comes back as one row per column, so a linear search groups
                        // them; the first row fixes uniqueness and later rows only append columns,
                        // e.g. (IDX_A,c1),(IDX_A,c2),(IDX_B,c3) gives IDX_A [c1, c2] and IDX_B
                        // [c3].
                        DbIndexInfo indexInfo = StreamEx.of(ret)
                                .findFirst(i -> i.getName().equals(indexName))
                                .orElse(null);
                        if (indexInfo == null) {
                            indexInfo = new DbIndexInfo(indexName, !rs.getBoolean("NON_UNIQUE"));
                            ret.add(indexInfo);
                        }

                        indexInfo.getColumnNames().add(columnName);
                    }
                }
            }
            return Collections.unmodifiableList(ret);
        });
    }

    /**
     * Receives the metadata and catalog of the connection compute chose; a thrown SQLException is
     * rethrown by compute.
     */
    public interface MetaDataComputable<T> {
        T compute(DatabaseMetaData databaseMetaData, String catalog) throws SQLException;
    }
}
