/*
 * Describes one kind of database by its id and optional DBMS version. It supplies default
 * behaviour that implementations can override: regex patterns that find existing build-script
 * driver and dependency lines for this id, the replacement lines built from DbProperties, a
 * server-level JDBC URL, and identifier-case handling. The companion holds the built-in instances
 * and an extension point. parse searches the built-ins first and then the extension contributions
 * to resolve a stored id and version back to an instance.
 */
package com.telsaria.studio.backend.model.dbtype

import com.google.common.collect.ImmutableList
import com.telsaria.studio.backend.Studio
import com.telsaria.studio.backend.model.DbProperties
import com.telsaria.studio.common.model.base.BaseProjectsGroup
import com.intellij.openapi.extensions.ExtensionPointName
import java.sql.SQLException
import java.util.regex.Pattern
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import org.intellij.lang.annotations.Language

interface DbType {

    val caption: String
    val id: String
    val cubaDbmsId: String
    val urlPrefix: String?
    val dbmsVersion: String?
    val startSeparator: String?
    val paramSeparator: String?

    val isMssql: Boolean
        get() = false

    val isDependencyInQuotes: Boolean
        get() = true
    val loginTimeout: Int
        get() = -1
    /**
     * By default every identifier is treated as already in the database's case, and
     * convertDbIdentifierCase returns it unchanged.
     */
    fun matchDbIdentifierCase(identifier: String?): Boolean {
        return true
    }

    fun convertDbIdentifierCase(identifier: String): String {
        return identifier
    }

    fun isNonexistentDatabaseException(sqlException: SQLException?): Boolean
    fun createDbProperties(): DbProperties?

    @Language("RegExp")
    fun getPrevDriverVarPattern(): String? {
        // With an id of x, this matches text such as def x = 'anything' with any spacing; the
        // quoted value is matched lazily, up to the first closing quote.
        return "def\\s+" + id + "\\s*=\\s*'.*?'"
    }

    /**
     * The getPrev patterns find existing lines that use this id, and the getCurr methods build
     * their replacements. These defaults ignore platformVersion.
     */
    @Language("RegExp")
    fun getPrevJdbcDepPattern(platformVersion: String?): String? {
        return "jdbc\\s*?\\(\\s*?" + id + "\\s*?\\)"
    }

    @Language("RegExp")
    fun getPrevTestRuntimePattern(platformVersion: String?): String? {
        return "testRuntime\\s*?\\(\\s*?" + id + "\\s*?\\)"
    }

    fun getCurrDriverVar(baseProjectsGroup: BaseProjectsGroup?, platformVersion: String?, dbProperties: DbProperties): String? {
        // The value is the driver dependency that dbProperties resolves for the given projects
        // group, wrapped in single quotes.
        return "def $id = '${dbProperties.getJdbcDriverDependency(baseProjectsGroup)}'"
    }

    fun getCurrJdbcDep(platformVersion: String?, dbProperties: DbProperties): String? {
        // The configuration text from dbProperties is appended right after the closing
        // parenthesis, so the result is jdbc(x) followed by whatever that text holds.
        return "jdbc($id)${dbProperties.jdbcDriverDependencyConfig}"
    }

    fun getCurrTestRuntime(platformVersion: String?, dbProperties: DbProperties): String? {
        return "testRuntime($id)${dbProperties.jdbcDriverDependencyConfig}"
    }

    fun getMasterUrl(dbProperties: DbProperties): String {
        return "jdbc:$id://${dbProperties.host}${dbProperties.connectionParams}"
    }

    fun getSchema(dbProperties: DbProperties?): String? {
        return null
    }

    /**
     * The default pattern accepts any name.
     */
    fun getDbNamePattern(): Pattern {
        return Pattern.compile(".*")
    }

    fun getInvalidDbNameMessage(): String {
            return "Not valid database name"
    }

    companion object {
        /**
         * Other plugins register further types here, and parse searches them after the built-ins.
         */
        @JvmField
        val EP_NAME = ExtensionPointName.create<DbType>(Studio.getEpName("dbType"))

        @JvmField
        val UNKNOWN: DbType = UnknownType()
        @JvmField
        val POSTGRES: DbType = PostgresType()
        @JvmField
        val MSSQL: DbType = MssqlType()
        @JvmField
        val MSSQL_2012: DbType = Mssql2012Type()
        @JvmField
        val MSSQL_2005: DbType = Mssql2005Type()
        @JvmField
        val ORACLE: DbType = OracleType()
        @JvmField
        val HSQL: DbType = HsqlType()
        @JvmField
        val HSQL_INMEMORY: DbType = HsqlInMemoryType()
        @JvmField
        val MYSQL: DbType = MysqlType()
        @JvmField
        val MARIA: DbType = MariaType()
        @JvmField
        val REDSHIFT: DbType = RedshiftType()

        /**
         * UNKNOWN is not in this list, so parse never returns it from the built-ins.
         */
        @JvmField
        val DEFAULT_DB_TYPES: List<DbType> = ImmutableList.of(HSQL, HSQL_INMEMORY, POSTGRES, MSSQL_2005,
                MSSQL, MSSQL_2012, ORACLE, MYSQL, MARIA, REDSHIFT)

        /**
         * Both id and dbmsVersion must be equal, and a null version matches only types whose
         * dbmsVersion is null. Built-ins come first, so they win over an extension with the same
         * pair. Returns null when nothing matches.
         */
        @JvmStatic
        fun parse(id: String, dbmsVersion: String?): DbType? {
            return (DEFAULT_DB_TYPES.asSequence() + EP_NAME.extensionList.asSequence()).find { it.id == id && it.dbmsVersion == dbmsVersion }
        }
    }
}
