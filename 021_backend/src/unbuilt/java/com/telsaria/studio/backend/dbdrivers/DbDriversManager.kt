/*
 * Manages the JDBC driver jars kept in a shared folder under the user's home directory. At
 * construction it deletes jars marked for removal and adds every other file in that folder to a
 * private class loader. Callers check `isNeedToInstallProprietaryDriver`, then call
 * `loadProprietaryDriver` to copy a jar in and register its driver. A failed load marks the jar
 * for deletion, which only happens on the next construction, and sets `isRestartRequired`.
 * `copyProprietaryDriversToTomcat` copies the jars a project's data stores need into the project's
 * Tomcat lib folder.
 */
package com.telsaria.studio.backend.dbdrivers

import com.google.common.hash.Hashing
import com.telsaria.studio.backend.config.PluginApplicationConfigState
import com.telsaria.studio.backend.events.ExceptionEvent
import com.telsaria.studio.backend.model.RdbmsStore
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.model.dbtype.DbType
import com.telsaria.studio.backend.msg.DbDriversBundle
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.intellij.ide.AppLifecycleListener
import com.intellij.notification.NotificationType
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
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
        /**
         * Every file in this folder is added to the class loader at construction, and
         * `loadProprietaryDriver` copies new jars into it.
         */
        @JvmField
        val libFolderPath: Path = Paths.get(
                System.getProperty("user.home"),
                ".telsaria", "studio", "lib")

        @JvmStatic
        fun getInstance(): DbDriversManager {
            return ServiceManager.getService(DbDriversManager::class.java)
        }
    }

    private val config = PluginApplicationConfigState.getInstance()
    /**
     * Starts with no URLs and grows through `addURL`, with lookups delegating to the plugin's own
     * loader.
     */
    private val classLoader: URLClassLoader = URLClassLoader(emptyArray(), javaClass.classLoader)

    /**
     * Set only by `removeProprietaryDriver` and never cleared here.
     */
    private var _restartRequired = false

    val isRestartRequired: Boolean
        get() = _restartRequired

    init {
        val libFolder = libFolderPath.toFile()

        // If the folder cannot be created, a notification is shown to the first open project, or
        // to none, and no jars are loaded.
        if (!libFolder.exists() && !libFolder.mkdirs()) {
            CubaNotificationsManager.showNotification(
                    DbDriversBundle.message("Manager.errors.cannotCreateFile", libFolderPath.toString()),
                    NotificationType.ERROR,
                    ProjectManager.getInstance().openProjects.firstOrNull())
        } else {
            libFolder.listFiles()?.let {
                for (file in it) {
                    val fileName = file.name
                    val driverInfo = DriverInfo.getByJarName(fileName)

                    // Removal is deferred to this point so a marked jar is deleted before it is
                    // added to the loader; the mark is dropped once handled.
                    if (driverInfo != null && config.proprietaryDriversToRemove.contains(driverInfo)) {
                        file.delete()
                        config.proprietaryDriversToRemove.remove(driverInfo)
                    } else {
                        // Any other file, matched to a driver or not, goes on the loader's search
                        // path.
                        val url = file.toURI().toURL()
                        addURL(classLoader, url)
                    }
                }
            }
        }

    }

    /**
     * Releases the jars the loader has open.
     */
    override fun appClosing() {
        classLoader.close()
    }

    /**
     * MySQL counts only when the parameters contain "disableMariaDbDriver", case-insensitively;
     * e.g. MYSQL with "...disableMariaDbDriver=true" and no jar present gives true, and without
     * the flag gives false.
     */
    fun isNeedToInstallProprietaryDriver(dbType: DbType, connectionParams: String): Boolean {
        val driverInfo = DriverInfo.getByDbType(dbType)
        return driverInfo is ProprietaryDriverInfo &&
                (driverInfo == ProprietaryDriverInfo.MYSQL &&
                        connectionParams.contains("disableMariaDbDriver", true)
                        || driverInfo != ProprietaryDriverInfo.MYSQL)
                && !proprietaryDriverIsLoaded(driverInfo)

    }

    /**
     * "Loaded" here means only that the jar exists in the lib folder.
     */
    fun proprietaryDriverIsLoaded(driverInfo: ProprietaryDriverInfo) =
            proprietaryDriverIsInStudioLib(driverInfo)

    fun loadProprietaryDriver(project: Project?, driverInfo: ProprietaryDriverInfo, driverFilePath: Path) {
        if (!proprietaryDriverIsInStudioLib((driverInfo))) {
            try {
                // Copying, then adding the URL, then loading must happen in that order so
                // `Class.forName` can find the class in the new jar.
                val destination = libFolderPath.resolve(driverInfo.jarName)
                Files.copy(driverFilePath, destination, StandardCopyOption.REPLACE_EXISTING)

                val driverUrl = destination.toUri().toURL()
                addURL(classLoader, driverUrl)

                loadDriver(driverInfo.className)

            } catch (e: IOException) {
                handleException(project, e)
            } catch (e: ClassNotFoundException) {
                // A jar whose class cannot be found is marked for deletion at the next
                // construction and a restart is flagged.
                removeProprietaryDriver(driverInfo)
                handleException(project, e)
            }
        } else {
            try {
                loadDriver(driverInfo.className)

            } catch (e: ClassNotFoundException) {
                removeProprietaryDriver(driverInfo)
                handleException(project, e)
            }
        }
    }

    /**
     * Initializes the class through the private loader, builds it with its no-arg constructor and
     * registers it wrapped. Throws if the class is missing or is not a `Driver`.
     */
    fun loadDriver(className: String) {
        val clazz = Class.forName(className, true, classLoader)
        val driver = clazz.getDeclaredConstructor().newInstance() as Driver
        DriverManager.registerDriver(DriverWrapper(driver))
    }

    fun removeProprietaryDriver(driverInfo: ProprietaryDriverInfo) {
        // The jar is not deleted now; construction deletes it later.
        config.proprietaryDriversToRemove += driverInfo
        _restartRequired = true
    }


    fun copyProprietaryDriversToTomcat(project: Project): Boolean {
        // Runs inside a write command action. The result is false at the first failure, which
        // skips the remaining drivers, and true otherwise.
        return WriteCommandAction.writeCommandAction(project).withName("Copying database drivers to tomcat").compute<Boolean, RuntimeException> {
            val studioProject = StudioProject.getInstance(project)
            val dbTypesToCopy = getDbTypesToCopyInTomcat(studioProject)
            ProprietaryDriverInfo.values().forEach { candidateDriver ->
                if (candidateDriver.dbType in dbTypesToCopy) {
                    val studioDriver = libFolderPath.resolve(candidateDriver.jarName).toFile()
                    try {
                        // The copy is skipped when Tomcat already holds a byte-identical jar.
                        if (studioDriver.exists() && !actualDriverIsInTomcatLibFolder(studioProject, studioDriver)) {
                            val tomcatLibPath = Paths.get(studioProject.tomcatPath, "lib")
                            val tomcatLibDir = tomcatLibPath.toFile()
                            if (!tomcatLibDir.exists() && !tomcatLibDir.mkdirs()) {
                                CubaNotificationsManager.showNotification(DbDriversBundle.message("Manager.errors.cannotCreateFile", tomcatLibDir.path),
                                        NotificationType.ERROR,
                                        project)
                                // Returns from the whole `compute` block, not just this driver's
                                // iteration.
                                return@compute false
                            } else {
                                Files.copy(
                                        studioDriver.toPath(),
                                        tomcatLibPath.resolve(candidateDriver.jarName),
                                        StandardCopyOption.REPLACE_EXISTING)
                            }
                        }
                    } catch (e: IOException) {
                        handleException(project, e)
                        return@compute false
                    }
                }
            }
            true
        }
    }

    private fun proprietaryDriverIsInStudioLib(driverInfo: ProprietaryDriverInfo) =
            libFolderPath.resolve(driverInfo.jarName).exists()

    /**
     * Collects the types of the RDBMS stores plus the main store, then drops MySQL and MariaDB;
     * e.g. [MYSQL, MARIA, MYSQL] gives an empty set.
     */
    internal fun getDbTypesToCopyInTomcat(studioProject: StudioProject) =
            (studioProject.dataStores.asSequence()
                    .filterIsInstance<RdbmsStore>() + studioProject.mainDataStore)
                    .map { it.dbProperties.type }
                    .minus(sequenceOf(DbType.MYSQL, DbType.MARIA))
                    .toSet()

    /**
     * Compares the SHA-256 hashes of both files. A missing Tomcat copy gives false.
     */
    internal fun actualDriverIsInTomcatLibFolder(studioProject: StudioProject, studioDriver: File): Boolean {
        val studioProjectDriver = Paths.get(studioProject.tomcatPath, "lib", studioDriver.name).toFile()
        return studioProjectDriver.exists() &&
                com.google.common.io.Files.asByteSource(studioDriver).hash(Hashing.sha256()) ==
                com.google.common.io.Files.asByteSource(studioProjectDriver).hash(Hashing.sha256())
    }

    /**
     * Without a project, a plain error notification is shown; otherwise an `ExceptionEvent` is
     * posted to the project.
     */
    internal fun handleException(project: Project?, throwable: Throwable) {
        if (project == null) {
            CubaNotificationsManager.showNotification(throwable.message, null, NotificationType.ERROR, null, false)
        } else {
            ExceptionEvent(this, throwable, true, false).post(project)
        }
    }

    // URLClassLoader.addURL is protected, so it is invoked reflectively
    private fun addURL(loader: URLClassLoader, url: URL) {
        val method = URLClassLoader::class.java.getDeclaredMethod("addURL", URL::class.java)
        method.isAccessible = true
        // Appends the URL to the loader's search path, so `loadDriver` can resolve classes from
        // that jar.
        method.invoke(loader, url)
    }
}
