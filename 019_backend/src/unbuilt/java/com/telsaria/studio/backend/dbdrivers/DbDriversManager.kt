/*
 * Manages JDBC driver jars kept in a lib folder under the user's home and makes them loadable
 * through one shared URLClassLoader. At startup it scans the folder, deletes jars queued for
 * removal and adds the rest to that loader. loadProprietaryDriver copies a chosen jar into the
 * folder and loads its class through loadDriver. A driver whose class cannot be found is queued in
 * the application config for deletion on the next start, which sets isRestartRequired.
 * copyProprietaryDriversToTomcat copies the jars a project needs from the folder into the
 * project's Tomcat lib directory.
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
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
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
         * loadDriver instantiates and registers these class names with DriverManager inside a
         * DriverWrapper, and does the same for any class loaded for a custom database.
         */
        val needToWrapDrivers = arrayOf(
                "oracle.jdbc.OracleDriver",
                "com.mysql.jdbc.Driver",
                "com.amazon.redshift.jdbc42.Driver"
        )

        @JvmStatic
        fun getInstance(): DbDriversManager {
            return ServiceManager.getService(DbDriversManager::class.java)
        }
    }

    private val config: PluginApplicationConfigState = PluginApplicationConfigState.getInstance()
    /**
     * It is a child of this class's own loader and starts with no URLs. Every jar from the lib
     * folder is added to it, and appClosing closes it.
     */
    private val classLoader: URLClassLoader

    var isRestartRequired: Boolean = false
        private set

    init {
        classLoader = URLClassLoader(arrayOf<URL>(), this.javaClass.classLoader)

        val file = libFolderPath.toFile()

        // If the folder is missing and cannot be created, an error goes to the first open project,
        // if there is one, and no jars are added to the loader.
        if (!file.exists() && !file.mkdirs()) {
            CubaNotificationsManager.showNotification(DbDriversBundle.message("Manager.errors.cannotCreateFile", libFolderPath.toString()), NotificationType.ERROR, ProjectManager.getInstance().openProjects.firstOrNull())
        } else {
            val files = file.listFiles()
            if (files != null) {
                for (child in files) {
                    val jarName = child.name
                    val driverInfo = DriverInfo.getByJarName(jarName)
                    // A removal queued by removeProprietaryDriver happens here, before the jar
                    // would be put on the loader path, and the entry is then dequeued. Files that
                    // match no known driver are always added.
                    if (driverInfo != null && config.proprietaryDriversToRemove.contains(driverInfo)) {
                        child.delete()
                        config.proprietaryDriversToRemove.remove(driverInfo)
                    } else {
                        this.addURL(classLoader, child.toURI().toURL())
                    }
                }
            }
        }
    }

    override fun appClosing() {
        classLoader.close()
    }

    fun isNeedToInstallProprietaryDriver(dbType: DbType, connectionParams: String): Boolean {
        val driverInfo = DriverInfo.getByDbType(dbType)

        // For example, a MySQL type whose params lack "disableMariaDbDriver" gives false. With
        // that text present, the result is true only while the MySQL jar is absent from the lib
        // folder. Types that do not map to a proprietary driver always give false.
        return driverInfo is ProprietaryDriverInfo &&
                (driverInfo != ProprietaryDriverInfo.MYSQL || connectionParams.contains("disableMariaDbDriver", ignoreCase = true)) &&
                !this.proprietaryDriverIsLoaded(driverInfo)
    }

    /**
     * This checks only that the jar file is in the lib folder, not that its class was loaded.
     */
    fun proprietaryDriverIsLoaded(driverInfo: ProprietaryDriverInfo): Boolean {
        return this.proprietaryDriverIsInStudioLib(driverInfo)
    }

    fun loadProprietaryDriver(project: Project?, driverInfo: ProprietaryDriverInfo, driverFilePath: Path) {
        // A missing jar is copied in, replacing any file with that name, and added to the loader
        // before its class is loaded. A jar that is already present is only loaded.
        if (!proprietaryDriverIsInStudioLib(driverInfo)) {
            try {
                val targetPath = libFolderPath.resolve(driverInfo.jarName)
                Files.copy(driverFilePath, targetPath, StandardCopyOption.REPLACE_EXISTING)

                this.addURL(classLoader, targetPath.toUri().toURL())
                loadDriver(driverInfo.className, false)
            } catch (e: IOException) {
                handleException(project, e)
            } catch (e: ClassNotFoundException) {
                // A jar without the expected class is queued for deletion at the next start
                // instead of being deleted now, and a restart is flagged.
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

    @Throws(ClassNotFoundException::class)
    fun loadDriver(className: String, isCustomDb: Boolean) {
        // Registered drivers are unwrapped first, so a class already registered through a
        // DriverWrapper is found by its name and is not loaded a second time.
        val driver = DriverManager.getDrivers().asSequence().map { if (it is DriverWrapper) it.driver else it }.firstOrNull { it.javaClass.name == className }
        if (driver != null) {
            return
        }

        // Initialization is requested so the class's static initializer runs. The class is
        // resolved through classLoader, which can see the lib folder jars.
        val mysqlDriverClass = Class.forName(className, true, classLoader)
        if (needToWrapDrivers.contains(className) || isCustomDb) {
            val newDriver = mysqlDriverClass.getDeclaredConstructor().newInstance() as Driver
            DriverManager.registerDriver(DriverWrapper(newDriver))
        }
    }

    fun removeProprietaryDriver(driverInfo: ProprietaryDriverInfo) {
        config.proprietaryDriversToRemove.add(driverInfo)
        isRestartRequired = true
    }

    fun copyProprietaryDriversToTomcat(project: Project): Boolean {
        // This runs inside a write command action. It returns false as soon as a folder cannot be
        // created or a copy fails, which skips the remaining drivers; otherwise it returns true.
        return WriteCommandAction.writeCommandAction(project).withName("Copying database drivers to tomcat").compute<Boolean, RuntimeException> {
            val studioProject = StudioProject.getInstance(project)!!

            val supportedDbTypes = getDbTypesToCopyInTomcat(studioProject)
            for (driverInfo in ProprietaryDriverInfo.values()) {
                // The Oracle jar is copied only when build.gradle defines the oracle variable as a
                // files(...) dependency.
                if (supportedDbTypes.contains(driverInfo.dbType) && (driverInfo != ProprietaryDriverInfo.ORACLE || oracleDriverAsFileDependency(project))) {
                    val studioDriver = libFolderPath.resolve(driverInfo.jarName).toFile()

                    if (studioDriver.exists()) {
                        try {
                            // Copying is skipped when Tomcat already holds an identical jar, so
                            // unchanged files are not rewritten.
                            if (!actualDriverIsInTomcatLibFolder(studioProject, studioDriver)) {
                                val tomcatLibPath = Paths.get(studioProject.tomcatPath, "lib")

                                val tomcatLibDir = tomcatLibPath.toFile()
                                if (!tomcatLibDir.exists() && !tomcatLibDir.mkdirs()) {
                                    CubaNotificationsManager.showNotification(DbDriversBundle.message("Manager.errors.cannotCreateFile", tomcatLibDir.path), NotificationType.ERROR, project)
                                    return@compute false
                                }

                                val sourcePath = studioDriver.toPath()
                                val targetPath = tomcatLibPath.resolve(driverInfo.jarName)
                                Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING)
                            }
                        } catch (e: IOException) {
                            handleException(project, e)
                            return@compute false
                        }

                    }
                }
            }

            return@compute true
        }
    }

    private fun proprietaryDriverIsInStudioLib(driverInfo: ProprietaryDriverInfo): Boolean {
        return Files.exists(libFolderPath.resolve(driverInfo.jarName))
    }

    private fun getDbTypesToCopyInTomcat(studioProject: StudioProject): Set<DbType> {
        val dataStores = studioProject.dataStores
        // Collects the types of the RDBMS data stores plus the main data store, then always drops
        // MySQL and MariaDB, so their drivers are never copied to Tomcat.
        return dataStores.asSequence()
                .filterIsInstance<RdbmsStore>()
                .plus(studioProject.mainDataStore)
                .map { it.dbProperties.type }
                .minus(sequenceOf(DbType.MYSQL, DbType.MARIA))
                .toSet()
    }

    private fun oracleDriverAsFileDependency(project: Project): Boolean {
        val projectFiles = ProjectFiles.getInstance(project)

        // A missing build.gradle or a missing oracle variable gives false. Otherwise only the
        // prefix of the expression's text is checked.
        val buildGradle = projectFiles.buildGradle ?: return false

        val expression = ProjectParseHelper.getVariableValueExpression(buildGradle, "oracle") ?: return false

        return expression.text.startsWith("files")
    }

    @Throws(IOException::class)
    private fun actualDriverIsInTomcatLibFolder(studioProject: StudioProject, studioDriver: File): Boolean {
        val tomcatDriver = Paths.get(studioProject.tomcatPath, "lib", studioDriver.name).toFile()
        // Both files are read in full and compared by their SHA-256 hashes. A missing Tomcat copy
        // gives false without any hashing.
        return tomcatDriver.exists() && com.google.common.io.Files.asByteSource(studioDriver).hash(Hashing.sha256()) == com.google.common.io.Files.asByteSource(tomcatDriver).hash(Hashing.sha256())
    }

    private fun handleException(project: Project?, throwable: Throwable) {
        // Without a project there is no target for the event, so the error message is shown as a
        // notification instead.
        if (project == null) {
            CubaNotificationsManager.showNotification(throwable.message, null, NotificationType.ERROR, null, false)
        } else {
            ExceptionEvent(this, throwable, true, false).post(project)
        }
    }

    // URLClassLoader.addURL is protected, so it is invoked reflectively
    private fun addURL(urlClassLoader: URLClassLoader, url: URL) {
        val method = URLClassLoader::class.java.getDeclaredMethod("addURL", URL::class.java)
        method.isAccessible = true
        method.invoke(urlClassLoader, url)
    }
}
