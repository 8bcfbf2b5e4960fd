/*
 * Manages vendor database driver JARs for the database types listed in a fixed map. It keeps them
 * in Studio's own lib folder and copies them into a project's Tomcat lib folder. A driver counts
 * as installed only when its named file exists under Studio.getLibPath(). Adding copies a chosen
 * file there and removing deletes it, both inside a write action, and each success sets a restart
 * flag that nothing in the class resets. Copying to Tomcat runs in a write command and skips types
 * the project's stores don't use, MySQL, and files whose SHA-256 already matches the Tomcat copy.
 * Errors go to handleException.
 */
package com.telsaria.studio.backend.dbdrivers;

import com.google.common.collect.ImmutableMap;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.DbDriversBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbDriversManager {
    /**
     * The keys decide which types count as proprietary. Each value is the file name used both in
     * Studio's lib folder and in Tomcat's lib folder.
     */
    private final Map<DbType, String> proprietaryDriverFileNames = ImmutableMap.of(
            DbType.ORACLE, "ojdbc6.jar",
            DbType.MYSQL, "mysql-connector-java.jar"
    );

    private boolean restartRequired = false;

    /**
     * Fetched from ServiceManager as an application-level service, so the restart flag is shared
     * across projects.
     */
    public static DbDriversManager getInstance() {
        return ServiceManager.getService(DbDriversManager.class);
    }

    public boolean driverIsProprietary(@NotNull DbType dbType) {
        return proprietaryDriverFileNames.containsKey(dbType);
    }

    public boolean proprietaryDriverInStudioLib(@NotNull DbType dbType) {
        return getProprietaryDriver(dbType) != null;
    }

    /**
     * Does nothing if a file with the driver's name already exists, so a different JAR can only be
     * installed after removeProprietaryDriver. dbType must be a key of the map, because the target
     * file name is taken from it.
     */
    public void addProprietaryDriver(@Nullable Project project, @NotNull DbType dbType, @NotNull Path driverFilePath) {
        if (proprietaryDriverInStudioLib(dbType)) {
            return;
        }

        ApplicationManager.getApplication().runWriteAction(() -> {
            try {
                Files.copy(
                        driverFilePath,
                        Paths.get(Studio.getLibPath(), proprietaryDriverFileNames.get(dbType)),
                        StandardCopyOption.REPLACE_EXISTING
                );

                // Set only after a successful copy. On failure the flag keeps its previous value.
                restartRequired = true;
            } catch (IOException e) {
                handleException(project, e);
            }
        });
    }

    /**
     * Does nothing when no driver file exists. If delete() returns false, an error notification
     * shows the path. A SecurityException goes through handleException.
     */
    public void removeProprietaryDriver(@Nullable  Project project, @NotNull DbType dbType) {
        File driver = getProprietaryDriver(dbType);
        if (driver == null) {
            return;
        }

        ApplicationManager.getApplication().runWriteAction(() -> {
            try {
                boolean isDeleted = driver.delete();
                if (isDeleted) {
                    restartRequired = true;
                } else {
                    CubaNotificationsManager.showNotification(DbDriversBundle.message("Manager.errors.cannotDeleteFile",
                            driver.getPath()), NotificationType.ERROR, project);
                }
            } catch (SecurityException e) {
                handleException(project, e);
            }
        });
    }

    /**
     * Returns false at the first IOException, leaving drivers copied earlier in the loop in place.
     * It returns true otherwise, including when nothing needed copying.
     */
    public boolean copyProprietaryDriversToTomcat(@NotNull Project project) {
        StudioProject studioProject = StudioProject.getInstance(project);
        Set<DbType> projectDbTypes = getProjectDbTypes(studioProject);

        return WriteCommandAction.writeCommandAction(project)
                .withName("Copying database drivers to tomcat")
                .compute(() -> {
                    for (Map.Entry<DbType, String> entry : proprietaryDriverFileNames.entrySet()) {
                        // MySQL is skipped even when the project uses it, so of the two mapped
                        // types only Oracle can be copied here.
                        if (!projectDbTypes.contains(entry.getKey()) || entry.getKey() == DbType.MYSQL)
                            continue;

                        String fileName = entry.getValue();
                        final File file = Paths.get(Studio.getLibPath(), fileName).toFile();

                        try {
                            // Copies only when Studio's lib has the file and Tomcat's lib lacks an
                            // identical copy. A missing Tomcat file, or one with a different hash,
                            // is overwritten.
                            if (file.exists() && !actualDriverIsInTomcatLibFolder(studioProject, file)) {
                                Files.copy(Paths.get(Studio.getLibPath(), fileName),
                                        Paths.get(studioProject.getTomcatPath(), "lib", fileName),
                                        StandardCopyOption.REPLACE_EXISTING
                                );
                            }
                        } catch (IOException e) {
                            handleException(project, e);

                            return false;
                        }
                    }

                    return true;
                });

    }

    public boolean isRestartRequired() {
        return restartRequired;
    }

    @Nullable
    public File getProprietaryDriver(@NotNull DbType dbType) {
        // Returns null for a type outside the map as well as for a proprietary driver whose file
        // is absent.
        return driverIsProprietary(dbType)
                ? getProprietaryDriver(proprietaryDriverFileNames.get(dbType))
                : null;
    }

    @Nullable
    private File getProprietaryDriver(@NotNull String driverFileName) {
        File driver = Paths.get(Studio.getLibPath(), driverFileName).toFile();

        return driver.exists() ? driver : null;
    }

    @NotNull
    private Set<DbType> getProjectDbTypes(@NotNull StudioProject studioProject) {
        // Collects the types of the additional RDBMS stores plus the main store, which is appended
        // whatever its class. The set removes duplicates, so two Oracle stores yield one ORACLE
        // entry.
        return StreamEx.of(studioProject.getDataStores())
                .select(RdbmsStore.class)
                .append(StreamEx.of(studioProject.getMainDataStore()))
                .map(dataStore -> dataStore.getDbProperties().getType())
                .toImmutableSet();
    }

    private boolean actualDriverIsInTomcatLibFolder(@NotNull StudioProject project,
                                                    @NotNull File studioDriver) {
        File tomcatDriver = Paths.get(project.getTomcatPath(),
                "lib", studioDriver.getName()).toFile();

        return tomcatDriver.exists() && filesContentEquals(studioDriver, tomcatDriver);
    }

    /**
     * Without a project it shows a notification that carries only the exception message. With a
     * project it posts an ExceptionEvent to that project.
     */
    private void handleException(@Nullable Project project, @NotNull Throwable t) {
        if (project == null) {
            CubaNotificationsManager.showNotification(t.getMessage(),
                    null,
                    NotificationType.ERROR,
                    null,
                    false);
        } else {
            new ExceptionEvent(this, t, true, false).post(project);
        }
    }

    private boolean filesContentEquals(@NotNull File firstFile, @NotNull File secondFile) {
        try {
            // Reads both files fully to hash them. Any IOException counts as "different", so the
            // caller goes ahead and copies.
            HashCode firstFileHash = com.google.common.io.Files.asByteSource(firstFile).hash(Hashing.sha256());
            HashCode secondFileHash = com.google.common.io.Files.asByteSource(secondFile).hash(Hashing.sha256());

            return firstFileHash.equals(secondFileHash);
        } catch (IOException e) {
            return false;
        }
    }
}
