/*
 * Manages JDBC driver jars kept in a per-user lib folder under the home directory, loading them
 * through a private URLClassLoader. On construction it deletes jars queued for removal in the
 * application config and adds every other file in the folder to that loader. Installing a
 * proprietary driver copies its jar into the folder, adds it to the loader and loads the driver
 * class. If the class is missing, the jar is queued and the restart flag is set, because deletion
 * happens only when the constructor runs again. Jars for the project's RDBMS types are copied into
 * Tomcat's lib folder when absent there or when their SHA-256 hashes differ.
 */
package com.telsaria.studio.backend.dbdrivers

import com.google.common.hash.Hashing
import com.telsaria.studio.backend.config.PluginApplicationConfigState
import com.telsaria.studio.backend.events.ExceptionEvent
import com.telsaria.studio.backend.model.ProjectFiles
import com.telsaria.studio.backend.model.RdbmsStore
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.model.dbtype.DbType
import com.telsaria.studio.backend.msg.DbDriversBundle
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.backend.pm.ProjectParseHelper
import com.intellij.ide.AppLifecycleListener
import com.intellij.notification.NotificationType
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.components.ServiceManager
import com.intellij.util.io.exists
import java.io.File
import java.io.IOException
import java.net.URL
import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.sql.Driver
import java.sql.DriverManager

class DbDriversManager : AppLifecycleListener {
    companion object {
        @JvmField
        val libFolderPath: Path = Paths.get(System.getProperty("user.home"), ".telsaria", "studio", "lib")
        /**
         * For these class names, loadDriver creates an instance itself and registers it with
         * DriverManager inside a DriverWrapper; other classes are only initialized.
         */
        val needToWrapDrivers: Array<String> = arrayOf("oracle.jdbc.OracleDriver", "com.mysql.jdbc.Driver",
                "com.amazon.redshift.jdbc42.Driver")

        @JvmStatic
        fun getInstance(): DbDriversManager = ServiceManager.getService(DbDriversManager::class.java)
    }

    private val config = PluginApplicationConfigState.getInstance()
    /**
     * Starts empty with the plugin's loader as parent; jars are appended through the reflective
     * addURL below.
     */
    private val classLoader = URLClassLoader(arrayOf<URL>(), javaClass.classLoader)

    /**
     * Set only by removeProprietaryDriver and never reset here.
     */
    var isRestartRequired = false
        private set

    init {
        val folder = libFolderPath.toFile()
        // If the folder is missing and cannot be created, an error is shown on the first open
        // project (or on no project) and no jars are loaded.
        if (!folder.exists() && !folder.mkdirs()) {
            CubaNotificationsManager.showNotification(
                    DbDriversBundle.message("Manager.errors.cannotCreateFile", libFolderPath.toString()),
                    NotificationType.ERROR,
                    ProjectManager.getInstance().openProjects.firstOrNull()
            )
        } else {
            // listFiles returns null on an I/O error, and then nothing is loaded; otherwise every
            // file is added whatever its extension, unless it is queued.
            folder.listFiles()?.forEach {
                val driverInfo = DriverInfo.getByJarName(it.name)

                if (driverInfo != null && config.proprietaryDriversToRemove.contains(driverInfo)) {
                    it.delete()
                    config.proprietaryDriversToRemove.remove(driverInfo)
                } else {
                    classLoader.addURL(it.toURI().toURL())
                }
            }
        }
    }

    /**
     * Closing the loader releases the jar files it holds open.
     */
    override fun appClosing() {
        classLoader.close()
    }

    /**
     * True only for a proprietary type whose jar is missing from the lib folder; MySQL counts only
     * when the connection parameters contain "disableMariaDbDriver", in any case, so MYSQL with
     * empty parameters gives false.
     */
    fun isNeedToInstallProprietaryDriver(dbType: DbType, connectionParams: String): Boolean {
        return when (val driverInfo = DriverInfo.getByDbType(dbType)) {
            is ProprietaryDriverInfo ->
                (driverInfo != ProprietaryDriverInfo.MYSQL
                        || connectionParams.contains("disableMariaDbDriver", true))
                        && !proprietaryDriverIsLoaded(driverInfo)
            else -> false
        }
    }

    /**
     * Means the jar file is present in the lib folder, not that its class is registered with
     * DriverManager.
     */
    fun proprietaryDriverIsLoaded(driverInfo: ProprietaryDriverInfo): Boolean {
        return proprietaryDriverIsInStudioLib(driverInfo)
    }

    /**
     * An existing jar is not copied again. A ClassNotFoundException queues the jar for removal,
     * while an IOException is only reported.
     */
    fun loadProprietaryDriver(project: Project?, driverInfo: ProprietaryDriverInfo, driverFilePath: Path) {
        if (!proprietaryDriverIsInStudioLib(driverInfo)) {
            try {
                val jarPath = libFolderPath.resolve(driverInfo.jarName)
                Files.copy(driverFilePath, jarPath, StandardCopyOption.REPLACE_EXISTING)

                classLoader.addURL(jarPath.toUri().toURL())

                loadDriver(driverInfo.className, false)
            } catch (e: IOException) {
                handleException(project, e)
            } catch (e: ClassNotFoundException) {
                removeProprietaryDriver(driverInfo)
                handleException(project, e)
            }

        } else {
            try {
                loadDriver(driverInfo.className, false)
            } catch (e: ClassNotFoundException) {
                removeProprietaryDriver(driverInfo)
                handleException(project, e)
            }
        }
    }

    /**
     * Returns early when DriverManager already holds a driver of this class, including one inside
     * a DriverWrapper. For example, a second call for "oracle.jdbc.OracleDriver" unwraps the first
     * call's wrapper, matches the name and stops. Otherwise Class.forName with initialize=true
     * runs the class's static initializer. Reflection failures from the no-arg constructor
     * propagate to the caller.
     */
    fun loadDriver(className: String, isCustomDb: Boolean) {
        val driverPredicate: (Driver) -> Boolean = { driver: Driver ->
            val besideDriver = (driver as? DriverWrapper)?.driver ?: driver
            besideDriver.javaClass.name == className
        }

        // Check the driver already registered
        val isDriverRegistered = DriverManager.getDrivers().asSequence().any { driverPredicate(it) }
        if (isDriverRegistered) {
            return
        }

        val clazz = Class.forName(className, true, classLoader)
        if (needToWrapDrivers.contains(className) || isCustomDb) {
            val driver = clazz.getDeclaredConstructor().newInstance() as Driver
            DriverManager.registerDriver(DriverWrapper(driver))
        }
    }

    /**
     * Nothing is deleted now; the constructor removes the queued jar the next time this class is
     * created.
     */
    fun removeProprietaryDriver(driverInfo: ProprietaryDriverInfo) {
        config.proprietaryDriversToRemove.add(driverInfo)
        isRestartRequired = true
    }

    /**
     * Runs inside a write command action and returns false at the first folder or copy failure,
     * leaving already copied jars in place. Oracle is copied only when build.gradle declares it as
     * a file dependency, and only the types from getDbTypesToCopyInTomcat are considered.
     */
    fun copyProprietaryDriversToTomcat(project: Project): Boolean {
        return WriteCommandAction.writeCommandAction(project)
                .withName("Copying database drivers to tomcat")
                .compute<Boolean, RuntimeException> {
                    val projectConfig = StudioProject.getInstance(project)
                    val dbTypes = getDbTypesToCopyInTomcat(projectConfig)

                    for (driverInfo in ProprietaryDriverInfo.values()) {
                        if (!dbTypes.contains(driverInfo.dbType)) {
                            continue
                        }

                        if (driverInfo == ProprietaryDriverInfo.ORACLE && !oracleDriverAsFileDependency(project)) {
                            continue
                        }

                        val studioDriver = libFolderPath.resolve(driverInfo.jarName).toFile()

                        try {
                            // Copying is skipped when the studio jar is missing or when Tomcat
                            // already holds an identical copy.
                            if (studioDriver.exists() && !actualDriverIsInTomcatLibFolder(projectConfig, studioDriver)) {
                                val tomcatLibFolderPath = Paths.get(projectConfig.tomcatPath, "lib")
                                val tomcatLibFolder = tomcatLibFolderPath.toFile()

                                if (!tomcatLibFolder.exists() && !tomcatLibFolder.mkdirs()) {
                                    CubaNotificationsManager.showNotification(
                                            DbDriversBundle.message("Manager.errors.cannotCreateFile", tomcatLibFolder.path),
                                            NotificationType.ERROR,
                                            project
                                    )

                                    return@compute false
                                }

                                Files.copy(
                                        studioDriver.toPath(),
                                        tomcatLibFolderPath.resolve(driverInfo.jarName),
                                        StandardCopyOption.REPLACE_EXISTING
                                )
                            }
                        } catch (e: IOException) {
                            handleException(project, e)
                            return@compute false
                        }
                    }

                    true
                }
    }

    /**
     * The jar of the type's proprietary driver in the studio lib, or null when the type has no
     * proprietary driver or its jar is not there.
     */
    fun getProprietaryDriver(dbType: DbType): File? {
        val driverInfo = DriverInfo.getByDbType(dbType) as? ProprietaryDriverInfo ?: return null
        return libFolderPath.resolve(driverInfo.jarName).toFile().takeIf { it.exists() }
    }

    private fun proprietaryDriverIsInStudioLib(driverInfo: ProprietaryDriverInfo): Boolean {
        return libFolderPath.resolve(driverInfo.jarName).exists()
    }

    /**
     * MySQL and MariaDB are dropped and duplicates collapse. For example, a main store and an
     * additional store of the same type, plus a MySQL store, give a one-element set.
     */
    internal fun getDbTypesToCopyInTomcat(studioProject: StudioProject): Set<DbType> {
        val additionalDataStoreTypes = studioProject.dataStores.asSequence()
        val mainDataStoreType = sequenceOf(studioProject.mainDataStore)

        return (additionalDataStoreTypes + mainDataStoreType)
                // Only RDBMS stores have a DB type; custom stores are skipped.
                .mapNotNull { (it as? RdbmsStore)?.dbProperties?.type }
                .filterNot { it == DbType.MYSQL || it == DbType.MARIA }
                .toSet()
    }

    /**
     * False when there is no build.gradle or no "oracle" variable; true only when the variable's
     * expression text starts with "files", as in files('lib/ojdbc.jar').
     */
    internal fun oracleDriverAsFileDependency(project: Project): Boolean {
        val buildGradle = ProjectFiles.getInstance(project).buildGradle ?: return false

        val oracleExpression = ProjectParseHelper.getVariableValueExpression(buildGradle, "oracle") ?: return false

        val expressionText = oracleExpression.text
        return expressionText.startsWith("files")
    }

    /**
     * Compares SHA-256 hashes of the full contents, so both jars are read completely on every
     * check.
     */
    internal fun actualDriverIsInTomcatLibFolder(studioProject: StudioProject, studioDriver: File): Boolean {
        val tomcatDriver = Paths.get(studioProject.tomcatPath, "lib", studioDriver.name).toFile()

        return tomcatDriver.exists() &&
                com.google.common.io.Files.asByteSource(studioDriver).hash(Hashing.sha256()) ==
                com.google.common.io.Files.asByteSource(tomcatDriver).hash(Hashing.sha256())
    }

    /**
     * Without a project, the throwable's message goes to a plain error notification; with one, an
     * ExceptionEvent is posted to that project.
     */
    internal fun handleException(project: Project?, throwable: Throwable) {
        if (project == null) {
            CubaNotificationsManager.showNotification(
                    throwable.message,
                    null,
                    NotificationType.ERROR,
                    null,
                    false
            )
        } else {
            ExceptionEvent(this, throwable, true, false).post(project)
        }
    }

    /**
     * URLClassLoader.addURL is protected, so it is reached by reflection; the method is looked up
     * again on each call.
     */
    private fun URLClassLoader.addURL(url: URL) {
        val addMethod = URLClassLoader::class.java.getDeclaredMethod("addURL", URL::class.java)
        addMethod.isAccessible = true
        addMethod.invoke(this, url)
    }
}
