/*
 * Reads the tables and views of a database through JDBC, has a TableMapper build entity models for
 * the chosen tables, and turns each model into a SQL migration script keyed by file name. It also
 * adds, reuses, renames or removes the system attributes of those entities according to each
 * table's flags. The current data store, its connection properties and the dialect builder
 * dbAccess made from them are shared by every method; setDataStore and onConfigChanged replace
 * dbAccess, so later scripts use the new dialect. The constructor registers the instance on the
 * project event bus, and dispose must be called to unregister it.
 */
package com.telsaria.studio.backend.mapping;

import com.google.common.eventbus.Subscribe;
import com.google.common.primitives.Longs;
import com.telsaria.studio.backend.config.AppSettings;
import com.telsaria.studio.backend.baseprojects.BaseProjectUtils;
import com.telsaria.studio.backend.entity.ddl.ConstraintScript;
import com.telsaria.studio.backend.entity.ddl.DbAccessFactory;
import com.telsaria.studio.backend.ddl.DbMetadataHelper;
import com.telsaria.studio.backend.ddl.DbTypeMapper;
import com.telsaria.studio.backend.entity.EntityHelper;
import com.telsaria.studio.backend.entity.EntityStyle;
import com.telsaria.studio.backend.entity.EntityTypeUtils;
import com.telsaria.studio.backend.ProjectEventBus;
import com.telsaria.studio.common.Checks;
import com.telsaria.studio.common.events.AnnotatedTracked;
import com.telsaria.studio.common.model.DatabaseConnection2;
import com.telsaria.studio.common.model.DatabaseType;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsStore;
import com.telsaria.studio.common.model.SqlValue;
import com.telsaria.studio.common.model.DbTable;
import com.telsaria.studio.common.model.ImportStatusCode;
import com.telsaria.studio.common.model.JavaDatatype;
import com.telsaria.studio.common.model.EntityConfig2;
import com.telsaria.studio.common.LocalizationManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import lombok.SneakyThrows;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Builds SQL migration scripts for tables imported from an existing database
 * and maintains the system attributes of their entities.
 */
public class SchemaScriptGenerator {

	public static final String excludedByUser = "Excluded by user";
	protected final DbMetadataHelper connectionProvider;
	protected final Project application;
	/**
	 * Builds dialect-specific SQL for the current connection properties; not final because
	 * setDataStore and onConfigChanged rebuild it.
	 */
	protected DbTypeMapper dbAccess;
	protected final ProjectEventBus eventBus;
	protected final DbAccessFactory dbAccessFactory;
	protected final LocalizationManager messages;
	/**
	 * Connection properties of the current data store; setDataStore keeps this in step with
	 * dataStore.
	 */
	protected DatabaseConnection2 dbProperties;
	protected EntityConfig2 projectModel;
	protected final AppSettings settings;
	/**
	 * File name under which generateScriptsByTable puts the init script first in its result.
	 */
	public static final String initScriptName = "1-init.sql";

	public SchemaScriptGenerator(DbMetadataHelper connectionProvider, Project application,
                                 DbAccessFactory dbAccessFactory, ProjectEventBus eventBus,
                                 LocalizationManager messages, AppSettings appSettings) {
		this.connectionProvider = connectionProvider;
		this.application = application;
		// Starts with the project's main data store; setDataStore can switch to another one later.
		this.dataStore = application.getMainDataStore();
		this.dbProperties = application.getMainDbProperties();
		this.dbAccess = dbAccessFactory.create(dbProperties);
		this.projectModel = new EntityConfig2(application);
		this.eventBus = eventBus;
		this.dbAccessFactory = dbAccessFactory;
		this.messages = messages;
		this.settings = appSettings;

		// Registration lets onConfigChanged receive events; dispose undoes it so the bus no longer
		// holds this instance.
		this.eventBus.register(this);
	}


	@PreDestroy
	public void dispose() {
		eventBus.unregister(this);
	}

	public DatabaseConnection2 getDbProperties() {
		return dbProperties;
	}

	public RdbmsStore getDataStore() {
		return dataStore;
	}

	/**
	 * Replacing the store also refreshes dbProperties and dbAccess, so later connections and
	 * generated SQL match the new store.
	 */
	public void setDataStore(RdbmsStore dataStore) {
		this.dataStore = dataStore;
		this.dbProperties = dataStore.getDbProperties();
		this.dbAccess = dbAccessFactory.create(dbProperties);
	}

	public void setProjectModel(EntityConfig2 projectModel) {
		this.projectModel = projectModel;
	}

	public EntityConfig2 getProjectModel() {
		return projectModel;
	}

	private RdbmsStore dataStore;

	/**
	 * Name of the DateTime datatype's SQL type in the current dialect, used as the column value of
	 * the timestamp system columns.
	 */
	protected String getDateTimeSqlType() {
		return dbAccess.sqlTypeName(JavaDatatype.DateTime.getLabel());
	}

	/**
	 * Works in two passes over one connection: first every table and view of the schema is
	 * collected, with the view flag taken from TABLE_TYPE, then each table's exported keys add the
	 * names of the tables that reference it. JDBC returns one exported-key row per key column, so
	 * a table can be added more than once.
	 */
	public List<DbTable> loadTables() throws SQLException {
		List<DbTable> tables = new ArrayList<>();
		String schemaName = DbMetadataHelper.getSchemaName(dbProperties);
		try (Connection connection = connectionProvider.getConnection(dbProperties)) {

			final DatabaseMetaData metaData = connection.getMetaData();
			// Column 3 of a JDBC getTables result is TABLE_NAME.
			try (final ResultSet result = metaData.getTables(null, schemaName, "%", new String[]{"TABLE", "VIEW"})) {
				while (result.next()) {
					DbTable table = new DbTable();
					table.setTable(result.getString(3));
					table.setViewType("VIEW".equals(result.getString("TABLE_TYPE")));
					tables.add(table);
				}
			}

			for (DbTable table : tables) {
				try (final ResultSet result = metaData.getExportedKeys(null, schemaName, DbMetadataHelper.toTableName(dbProperties, table.getTable()))) {
					while (result.next()) {
						String fkTable = result.getString("FKTABLE_NAME");
						table.getDependentTables().add(fkTable);
					}
				}
			}
		}
		return tables;
	}

	/**
	 * An empty list returns before any connection is opened. TableMapper gets this generator, the
	 * tables and the skipped tables, and the composite-key tables it reports are appended to the
	 * caller's processedTables list. SneakyThrows lets a SQLException escape unchecked.
	 */
	@SneakyThrows
	public void generateScripts(List<DbTable> tables, List<DbTable> skippedTables, List<DbTable> processedTables) {
		if (tables.isEmpty()) {
			return;
		}

		try (Connection connection = connectionProvider.getConnection(dbProperties)) {
			final DatabaseMetaData metaData = connection.getMetaData();

			TableMapper tableMapper = new TableMapper(metaData, this, tables, skippedTables);
			tableMapper.setPackageName(projectModel.getPackageName());
			tableMapper.generate();

			processedTables.addAll(tableMapper.getCompositeKeys());
		}
	}

	/**
	 * No tables are skipped; the result is the input tables followed by the extra tables from
	 * generateScripts, kept in that order with duplicates.
	 */
	public List<DbTable> generateAllScripts(List<DbTable> tables) {
		List<DbTable> processedTables = new ArrayList<>();
		generateScripts(tables, Collections.emptyList(), processedTables);
		return ListUtils.union(tables, processedTables);
	}

	/**
	 * Each system attribute is ensured when its table flag is set and removed or demoted when it
	 * is not. Values: "0" for version, the quoted literal 'import' for user columns, the dialect's
	 * datatype name for timestamps, and null for the delete columns so that nothing is filled.
	 * uuid is kept only when the table is flagged and its entity style is not UUID.
	 */
	public void addSystemAttributes(DbTable table) {

		ensureSystemAttribute(table, "version", "VERSION", JavaDatatype.Integer, "0", table.isVersioned());
		ensureSystemAttribute(table, "updateTs", "UPDATE_TS", JavaDatatype.Date, getDateTimeSqlType(), table.isUpdatable());
		ensureSystemAttribute(table, "updatedBy", "UPDATED_BY", JavaDatatype.String, "'import'", table.isUpdatable());
		ensureSystemAttribute(table, "createTs", "CREATE_TS", JavaDatatype.Date, getDateTimeSqlType(), table.isCreatable());
		ensureSystemAttribute(table, "createdBy", "CREATED_BY", JavaDatatype.String, "'import'", table.isCreatable());
		ensureSystemAttribute(table, "uuid", "UUID", JavaDatatype.UUID, dbAccess.sqlTypeName(JavaDatatype.UUID.getLabel()), table.isHasUuid() && EntityTypeUtils.getStyle(table) != EntityStyle.UUID);
		ensureSystemAttribute(table, "deleteTs", "DELETE_TS", JavaDatatype.Date, null, table.isSoftDelete());
		ensureSystemAttribute(table, "deletedBy", "DELETED_BY", JavaDatatype.String, null, table.isSoftDelete());
	}

	/**
	 * Throws if an attribute already uses the system name without being a system attribute. When
	 * the attribute is wanted but missing, an existing column attribute of matching type is taken
	 * over, or else a new column is added. When it is not wanted, a newly added attribute is
	 * removed and an existing one is demoted and renamed, e.g. version becomes version1, which
	 * frees the system name.
	 */
	private void ensureSystemAttribute(DbTable table, String systemName, String column, JavaDatatype type, String value, boolean isDefined) {
		EntityAttribute ea = table.getAttribute(systemName);
		boolean systemFound = ea != null;
		if(systemFound && !ea.isSystem()) {
			throw new IllegalStateException("Entity has an attribute with the system name(" + systemName + "), but is not the system attribute");
		}
		if (isDefined) {
			if (ea == null) {
				EntityAttribute notSystemAttribute = findAttribute(systemName, column, type, table);
				// A matching attribute is taken over only when it has no unmappedColumn mark;
				// otherwise addSystemColumn gets it so the new column name can avoid a clash.
				if (notSystemAttribute != null && ColumnUtils.matchesTemporalType(notSystemAttribute, type, null) && StringUtils.isBlank((String) notSystemAttribute.getAdditionalProperties().get("unmappedColumn"))) {
					notSystemAttribute.setSystem(true);
					notSystemAttribute.setName(systemName);
					notSystemAttribute.getAdditionalProperties().put("newColumn", "NO");
				} else {
					addSystemColumn(systemName, column, type, table, value, notSystemAttribute);
				}
			}
		} else {
			if (ea != null) {
				if (ColumnUtils.isNewAttribute(table, ea)) {
					table.getAttributes().remove(ea);
				} else {
					ea.setSystem(false);
					ea.setName(ea.getName() + "1");
				}
			}
		}
	}

	/**
	 * Tries the column the project configures for this system name first, and falls back to the
	 * default column when none is configured, none is found or the found attribute's type does not
	 * match. Returns null when neither lookup finds an attribute.
	 */
	public EntityAttribute findAttribute(String systemName, String column, JavaDatatype type, DbTable table) {
		String systemColumn = this.projectModel.getSystemColumn(systemName);
		EntityAttribute notSystemAttribute = null;
		if (StringUtils.isNotBlank(systemColumn)) {
			notSystemAttribute = table.findAttributeByColumn(systemColumn, false);
		}
		if (notSystemAttribute == null || !ColumnUtils.matchesTemporalType(notSystemAttribute, type, null)) {
			notSystemAttribute = table.findAttributeByColumn(column, false);
		}
		return notSystemAttribute;
	}

	/**
	 * An inherited system attribute with an entry in the inheritance map takes the value there;
	 * any other attribute keeps it under columnValue.
	 */
	public void setColumnValue(DbTable table, EntityAttribute systemAttribute, String value) {
		SqlValue sqlValue = table.getInheritanceSystemAttrInfoMap().get(systemAttribute.getName());
		if(sqlValue != null) {
			sqlValue.setValue(value);
		} else {
			systemAttribute.getAdditionalProperties().put("columnValue", value);
		}
	}


	/**
	 * The attribute argument is either an existing EntityAttribute to merge the system attribute
	 * into, or a String giving a new name for the system attribute; any other value is ignored.
	 */
	public void mergeAttribute(Object attribute, DbTable table, EntityAttribute systemAttribute, String systemName) {
		if(attribute instanceof EntityAttribute && !systemAttribute.equals(attribute)) {
			EntityAttribute ea2 = (EntityAttribute) attribute;
			SqlValue sqlValue = table.getInheritanceSystemAttrInfoMap().get(ea2.getName());
			if(sqlValue != null) {
				// For an inherited attribute, this table's own system attribute is dropped; the
				// inherited entry is marked as an existing column with its SQL type and no fill
				// value, and an override maps the inherited name to this column.
				table.getAttributes().remove(systemAttribute);
				sqlValue.setNew(false);
				sqlValue.setSqlType((String) systemAttribute.getAdditionalProperties().get("columnSqlType"));
				sqlValue.setValue(null);
				table.getAttributeOverrides().put(ea2.getName(), systemAttribute.getColumn());
			} else {
				// Otherwise the chosen attribute is removed and the system attribute takes its
				// name, marked as an existing column.
				table.getAttributes().remove(ea2);
				systemAttribute.getAdditionalProperties().put("newColumn", "NO");
				systemAttribute.setSystem(true);
				systemAttribute.setName(ea2.getName());
			}
		} else if(attribute instanceof String) {
			String newSystemAttributeName = (String) attribute;
			// For createTs, createdBy and uuid outside the base projects group, a non-system copy
			// under the new name keeps the existing column, and the inherited entry for the system
			// name is removed.
			if(Arrays.asList("createTs", "createdBy", "uuid").contains(systemName)
					&& !BaseProjectUtils.isBaseProjectsGroup(application.getBaseProjectsGroup())){
				EntityAttribute newSystemAttribute = new EntityAttribute(systemAttribute);
				newSystemAttribute.setSystem(false);
				newSystemAttribute.getAdditionalProperties().put("newColumn", "NO");
				newSystemAttribute.setName(newSystemAttributeName);
				table.getInheritanceSystemAttrInfoMap().remove(systemName);
				table.getAttributes().add(newSystemAttribute);
			} else if(systemAttribute.isSystem()){
				// The existing system attribute is demoted under the new name to keep its column,
				// and a system copy is added for a new column: the uppercased old column plus a
				// fixed suffix, or just the suffix when the column is null.
				systemAttribute.setName(newSystemAttributeName);
				systemAttribute.setSystem(false);
				EntityAttribute newSystemAttribute = new EntityAttribute(systemAttribute);
				newSystemAttribute.setSystem(true);
				newSystemAttribute.getAdditionalProperties().put("newColumn", "YES");
				newSystemAttribute.setName(systemName);
				newSystemAttribute.setColumn(StringUtils.defaultString(systemAttribute.getColumn()).toUpperCase() + "_FOR_CUBA_PLATFORM");
				table.getAttributes().add(newSystemAttribute);
			} else {
				systemAttribute.setName(newSystemAttributeName);
			}
		}
	}

	/**
	 * Creates a persistent, datatype-mapped system attribute whose newColumn flag marks a column
	 * still to be created. A non-null notSystemAttribute means the plain column name is taken, so
	 * the fixed suffix is added.
	 */
	public void addSystemColumn(String systemName, String columnName, JavaDatatype type, DbTable table, String columnValue, @Nullable EntityAttribute notSystemAttribute) {
		EntityAttribute attr = new EntityAttribute();
		attr.setPersistent(true);
		attr.setName(systemName);
		//use a distinct column name if a non-system attribute already has this column
		attr.setColumn(notSystemAttribute == null ? columnName : columnName + "_FOR_CUBA_PLATFORM");
		attr.setType(type);
		attr.setMappingType(MappingType.DATATYPE);
		attr.setSystem(true);
		if (type == JavaDatatype.String) {
			attr.setLength("50");
		}
		// The SQL type is computed after the string length is set, because it is derived from the
		// attribute as configured so far.
		attr.getAdditionalProperties().put("columnSqlType", dbAccess.columnSqlType(table, attr));
		attr.getAdditionalProperties().put("columnValue", columnValue);
		attr.getAdditionalProperties().put("newColumn", "YES");
		table.getAttributes().add(attr);
	}

	/**
	 * Scripts are stored in table order under the table name plus .sql, and blank scripts are left
	 * out. An init script is built only when the current store is not the main one, and it is put
	 * first only if some script contains, ignoring case, one of two marker texts; otherwise it is
	 * dropped.
	 */
	@SneakyThrows
	public Map<String, String> generateScriptsByTable(List<DbTable> tables) {
		Map<String, String> scripts = new LinkedHashMap<>();
		String initScript = null;
		try (Connection conn = connectionProvider.getConnection(dbProperties)) {
			final DatabaseMetaData dbMeta = conn.getMetaData();
			for (DbTable table : tables) {
				String script = buildTableScript(table, dbMeta);
				if (StringUtils.isNotBlank(script)) {
					scripts.put(getScriptFileName(table), script);
				}
			}
			if(!Objects.equals(application.getMainDbProperties(), this.dbProperties)) {
				// Built while the connection is still open, because it reads the same metadata.
				initScript = dbAccess.buildInitScript(dbMeta, this.dbProperties);
			}
		}

		if(!scripts.isEmpty() && !StringUtils.isBlank(initScript)) {
			for(String scriptString : scripts.values()) {
				String scriptLower = scriptString.toLowerCase();
				if(scriptLower.contains(" newid()") || scriptLower.contains(" sys_sequence ")) {
					Map<String, String> result = new LinkedHashMap<>();
					result.put(initScriptName, initScript);
					result.putAll(scripts);
					return result;
				}
			}
		}
		return scripts;
	}

	private String getScriptFileName(DbTable table) {
		return table.getTable() + ".sql";
	}

	/**
	 * Returns an empty string for tables with errors or for join tables. Otherwise the steps run
	 * in order: status-driven key changes, the id sequence, new columns, then an update that fills
	 * them.
	 */
	private String buildTableScript(DbTable table, DatabaseMetaData dbMeta) {
		List<ImportStatusCode> status = table.getStatus();
		if (table.hasErrors() || status.contains(ImportStatusCode.JOIN_TABLE)) {
			return "";
		}
		StringBuilder script = new StringBuilder();
		for (ImportStatusCode statusCode : status) {
			if (statusCode == ImportStatusCode.PK_IS_IDENTITY) {
				script.append(buildRemoveIdentityScript(table, dbMeta));
			} else if (statusCode == ImportStatusCode.MIGRATE_COMPOSITE_PRIMARY_KEY) {
				script.append(buildDropCompositePkScript(table));
			} else if (statusCode == ImportStatusCode.ADD_PK_CONSTRAINT_TO_ID_COLUMN && !status.contains(ImportStatusCode.PK_IS_IDENTITY)) {
				script.append(buildAddPrimaryKeyScript(table));
			}
		}
		// A table without a parent fails here, with the entity's fqn in the message, before its
		// style is read.
		Checks.checkNotNull(table.getParent(), "Parent is null. Entity: " + table.getFqn());
		EntityStyle styleFromParent = EntityTypeUtils.getStyle(table);
		// A sequence is written only for the main store, integer or long id styles, and tables
		// that are not views.
		if (Objects.equals(application.getMainDbProperties(), dbProperties) &&
				(styleFromParent == EntityStyle.INTEGER || styleFromParent == EntityStyle.LONG) &&
				!table.isViewType()) {
			String schemaName = DbMetadataHelper.getDefaultSchemaName(application);

			script.append("-- Create a sequence for id column\n");

			String sequenceName = dbAccess.toSequenceName(table.getName());
			boolean mySql = application.getMainDbProperties().getType() == DatabaseType.MYSQL;
			// the sequence query is not run for MySQL
			if (!mySql) {
				String sequenceCheckQuery = dbAccess.buildSequenceExistsQuery(sequenceName);
				// The create statement is added only when the check query returns at least one
				// row.
				if (hasRows(sequenceCheckQuery, dbMeta)) {
					script.append(dbAccess.buildCreateSequenceScript(sequenceName)).append("\n");
				}
			}
			// Default step is 100; a numeric number-id cache size setting such as "250" replaces
			// it, while a blank or non-numeric value keeps 100.
			long step = 100L;
			String numberIdCacheSize = settings.getProperty("cuba.numberIdCacheSize");
			if (StringUtils.isNotBlank(numberIdCacheSize) && Longs.tryParse(numberIdCacheSize) != null) {
				step = Longs.tryParse(numberIdCacheSize);
			}
			script.append(dbAccess.buildSequenceScript(table, dbMeta, schemaName, step)).append("\n\n");
		}

		// Lets the header appear once, before the first new column.
		boolean newColumn = false;
		for (EntityAttribute attribute : table.getAllAttributes()) {
			if (ColumnUtils.isNewAttribute(table, attribute)) {
				if (!newColumn) {
					script.append("-- Create new columns\n");
					newColumn = true;
				}
				// The id flag is cleared while the column script is built, so the column is added
				// as a plain mandatory column; the flag is then restored and the primary key is
				// added as a separate statement. Mandatory stays set afterwards.
				boolean isId = attribute.isId();
				attribute.setId(false);
				if (isId) {
					attribute.setMandatory(true);
				}
				script.append(dbAccess.buildAddColumnScript(table, attribute))
						.append("\n");
				attribute.setId(isId);
				if (isId) {
					script.append(dbAccess.buildPrimaryKeyConstraint(table, false)).append("\n");
				}
			}
		}

		// Collects fill values for new columns, skipping null, the text "null", and mandatory
		// columns whose value equals their datatype's SQL type name. Keys are column names in
		// attribute order; a repeated column keeps its first position and its last value.
		Map<String, String> columnsToFill = new LinkedHashMap<>();
		for (EntityAttribute attribute : table.getAllAttributes()) {
			if(ColumnUtils.isNewAttribute(table, attribute)) {
				String value = ColumnUtils.getColumnValue(table, attribute);
				String sqlTypeValue = dbAccess.sqlTypeName(attribute.getType().getLabel());
				if(attribute.isMandatory() && StringUtils.equalsIgnoreCase(value, sqlTypeValue) ||
						value == null || value.equalsIgnoreCase("null")) {
					continue;
				}
				String column = table.getColumnName(attribute);
				columnsToFill.put(column, value);
			}
		}
		if(!columnsToFill.isEmpty()) {
			script.append(dbAccess.buildUpdateScript(table.getTable(), columnsToFill, null));
		}

		// "^^" is replaced first, so it becomes one semicolon rather than two.
		return script.toString().replace("^^", ";").replace('^', ';');
	}

	/**
	 * Marks the id attribute as the id before the constraint is built, and passes whether the
	 * column is optional.
	 */
	private String buildAddPrimaryKeyScript(DbTable table) {
		EntityAttribute idAttribute = table.getAttributeByName("id");
		idAttribute.setId(true);

		return "-- Add primary key constraint\n"
				+ dbAccess.buildPrimaryKeyConstraint(table, !idAttribute.isMandatory()) + "\n";
	}

	/**
	 * Uses the primary key name recorded on the table.
	 */
	private String buildDropCompositePkScript(DbTable table) {
		String script = dbAccess.buildDropPrimaryKeyScript(table.getTable(), table.getPkName());

		return "-- Drop composition primary key\n"
				+ script + "\n";
	}

	/**
	 * Swaps the identity column for a plain one: add TEMP_ plus the column name (ID becomes
	 * TEMP_ID), copy the values, drop the foreign keys that reference the column and the named
	 * primary key, drop the old column, rename the temporary one back, add the primary key and
	 * recreate the foreign keys. The constraints are dropped first because they reference the
	 * column being dropped.
	 */
	@SneakyThrows
	private String buildRemoveIdentityScript(DbTable table, DatabaseMetaData dbMeta) {
		StringBuilder script = new StringBuilder();
		script.append("-- Remove Identity from pk column in the table\n");
		EntityAttribute attr = EntityHelper.getIdAttribute(table);
		String column = table.getColumnName(attr);
		String tempColumn = "TEMP_" + column;
		String tableName = table.getTable();

		script.append(dbAccess.buildAddTypedColumnScript(tableName, tempColumn, attr.getType(), false)).append("\n");
		script.append(dbAccess.buildCopyColumnScript(tableName, tempColumn, column, false)).append("\n");

		List<ForeignKeyInfo> foreignKeys = new ArrayList<>();
		String schemaName = DbMetadataHelper.getSchemaName(dbProperties);
		try (ResultSet exported = dbMeta.getExportedKeys(null, schemaName, DbMetadataHelper.toTableName(dbProperties, table.getTable()))) {
			while (exported.next()) {
				String pkColumn = exported.getString("PKCOLUMN_NAME");
				// Only keys pointing at the id column are kept, compared ignoring case.
				if (pkColumn.equalsIgnoreCase(column)) {
					ForeignKeyInfo foreignKeyInfo = new ForeignKeyInfo();
					foreignKeyInfo.fkTable = exported.getString("FKTABLE_NAME");
					foreignKeyInfo.fkColumn = exported.getString("FKCOLUMN_NAME");
					foreignKeyInfo.pkColumn = pkColumn;
					foreignKeyInfo.fkName = exported.getString("FK_NAME");
					foreignKeys.add(foreignKeyInfo);
				}
			}
		}
		for (ForeignKeyInfo foreignKey : foreignKeys) {
			script.append(
					dbAccess.buildDropConstraintScript(foreignKey.fkTable, foreignKey.fkName));
		}
		ConstraintScript dropColumnScript = dbAccess.buildDropColumnScript(tableName, column);
		if (StringUtils.isNotBlank(table.getPkName())) {
			script.append(dbAccess.buildDropConstraintScript(tableName, table.getPkName()));
		}
		script.append(dropColumnScript.toSql()).append("\n");

		script.append(dbAccess.buildRenameColumnScript(tableName, tempColumn, column));
		script.append(dbAccess.buildPrimaryKeyConstraint(table, true)).append("\n");

		for (ForeignKeyInfo foreignKey : foreignKeys) {
			script.append(dbAccess.buildRecreateForeignKeyScript(foreignKey.fkTable, foreignKey.fkName, foreignKey.fkColumn, tableName, foreignKey.pkColumn))
					.append("\n");
		}

		script.append("\n");
		return script.toString();
	}

	/**
	 * Clears the mapping data of a table so it can be mapped again; its table name, view flag and
	 * dependent tables are kept.
	 */
	public void resetEntity(DbTable dbTable) {
		dbTable.getAttributes().clear();
		dbTable.getAttributeOverrides().clear();
		dbTable.setName(null);
		dbTable.setDesignSupport(null);
		dbTable.setClassName(null);
		dbTable.getPrimaryKeys().clear();
		dbTable.setPkName(null);
		dbTable.clearStatus();
		dbTable.setStandardScreensType(null);
		dbTable.getInheritanceSystemAttrInfoMap().clear();
		dbTable.getImportedKeys().clear();
	}

	/**
	 * Runs the query on the metadata's own connection and returns true if it yields at least one
	 * row. Every ; and ^ character is removed first, including any inside literals.
	 */
	@SneakyThrows
	public boolean hasRows(String script, DatabaseMetaData dbMeta) {
		try (Statement statement = dbMeta.getConnection().createStatement()) {
			try (ResultSet resultSet = statement.executeQuery(script.replaceAll("[;^]", ""))) {
				return resultSet.next();
			}
		}
	}

	/**
	 * Reacts only to a change of the main connection properties. If a store other than the main
	 * one is selected, dbAccess is rebuilt from the current dbProperties; otherwise the factory's
	 * default builder is used. dbProperties itself is not changed here.
	 */
	@Subscribe
	public void onConfigChanged(AnnotatedTracked event) {
		if(event.getChanges().hasChange("mainDbProperties")) {
			if (dataStore != null && !Objects.equals(dataStore, application.getMainDataStore())) {
				dbAccess = dbAccessFactory.create(dbProperties);
			} else {
				dbAccess = dbAccessFactory.create();
			}
		}
	}

}
