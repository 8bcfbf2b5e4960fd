/*
 * Manages the database driver jars that Studio does not ship, kept in Studio's lib folder under a
 * fixed file name per database type. Users add a jar, which is copied in under that name, or
 * remove it, and a successful add or delete marks that a restart is needed.
 * copyProprietaryDriversToTomcat copies the jars for the project's database types into the Tomcat
 * lib folder unless a copy with the same SHA-256 is already there. Failures surface as error
 * notifications or as an ExceptionEvent posted to the project.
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
     * Only the types listed here count as proprietary. Each value is the jar's file name in both
     * the Studio and the Tomcat lib folders.
     */
    private final Map<DbType, String> proprietaryDriverFileNames = ImmutableMap.of(
            DbType.ORACLE, "ojdbc6.jar",
            DbType.MYSQL, "mysql-connector-java.jar"
    );

    /**
     * Set by a successful add or remove and never cleared by this class, so it stays true for the
     * life of the instance.
     */
    private boolean restartRequired = false;

    /**
     * The single instance comes from the IntelliJ service container, so every caller shares the
     * restart flag.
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
     * Does nothing when a jar with that type's file name already exists, so replacing a driver
     * means removing it first. The chosen file is copied under the fixed name whatever it is
     * called, so any Oracle jar lands as "ojdbc6.jar". On an IOException the restart flag stays
     * unset.
     */
    public void addProprietaryDriver(@Nullable Project project, @NotNull DbType dbType, @NotNull Path driverFilePath) {
        if (proprietaryDriverInStudioLib(dbType))
            return;

        ApplicationManager.getApplication().runWriteAction(() -> {
            try {
                Files.copy(
                        driverFilePath,
                        Paths.get(Studio.getLibPath(), proprietaryDriverFileNames.get(dbType)),
                        StandardCopyOption.REPLACE_EXISTING
                );
                restartRequired = true;
            } catch (IOException e) {
                handleException(project, e);
            }
        });
    }

    /**
     * Does nothing when the type is not proprietary or its jar is absent. A false return from
     * delete shows an error naming the path and leaves the restart flag unset.
     */
    public void removeProprietaryDriver(@Nullable Project project, @NotNull DbType dbType) {
        File proprietaryDriver = getProprietaryDriver(dbType);
        if (proprietaryDriver == null)
            return;

        ApplicationManager.getApplication().runWriteAction(() -> {
            try {
                if (proprietaryDriver.delete()) {
                    restartRequired = true;
                } else {
                    CubaNotificationsManager.showNotification(
                            DbDriversBundle.message("Manager.errors.cannotDeleteFile", proprietaryDriver.getPath()),
                            NotificationType.ERROR,
                            project);
                }
            } catch (SecurityException e) {
                handleException(project, e);
            }
        });
    }

    /**
     * Returns true when every mapped type is unused by the project, skipped, already identical in
     * Tomcat, or copied. The first failure to create the lib folder, or to hash or copy a file, is
     * reported and returns false, and later types are not processed.
     */
    public boolean copyProprietaryDriversToTomcat(@NotNull Project project) {
        StudioProject studioProject = StudioProject.getInstance(project);

        Set<DbType> projectDbTypes = getProjectDbTypes(studioProject);

        return WriteCommandAction.writeCommandAction(project).withName("Copying database drivers to tomcat").compute(() -> {
            for (Map.Entry<DbType, String> entry : proprietaryDriverFileNames.entrySet()) {
                if (!projectDbTypes.contains(entry.getKey()))
                    continue;
                // MARIA has no entry in the map, so in effect only MySQL is excluded here.
                if (entry.getKey() == DbType.MYSQL || entry.getKey() == DbType.MARIA) // MySQL and MariaDB drivers are not copied
                    continue;

                String fileName = entry.getValue();
                File proprietaryDriver = Paths.get(Studio.getLibPath(), fileName).toFile();
                try {
                    // A jar missing from Studio's lib is skipped silently. The Tomcat copy is
                    // written only when it is absent or differs in content.
                    if (proprietaryDriver.exists()
                            && !actualDriverIsInTomcatLibFolder(studioProject, proprietaryDriver)) {
                        File tomcatLibFolder = Paths.get(studioProject.getTomcatPath(), "lib").toFile();
                        if (tomcatLibFolder.exists() || tomcatLibFolder.mkdirs()) {
                            Files.copy(
                                    proprietaryDriver.toPath(),
                                    Paths.get(studioProject.getTomcatPath(), "lib", fileName),
                                    StandardCopyOption.REPLACE_EXISTING
                            );
                        } else {
                            CubaNotificationsManager.showNotification(
                                    DbDriversBundle.message("Manager.errors.cannotCreateFile", tomcatLibFolder.getPath()),
                                    NotificationType.ERROR,
                                    project);
                            return false;
                        }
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
        return driverIsProprietary(dbType) ? getProprietaryDriver(proprietaryDriverFileNames.get(dbType)) : null;
    }

    @Nullable
    private File getProprietaryDriver(@NotNull String fileName) {
        File driver = Paths.get(Studio.getLibPath(), fileName).toFile();
        return driver.exists() ? driver : null;
    }

    @NotNull
    private Set<DbType> getProjectDbTypes(@NotNull StudioProject studioProject) {
        // Types come from every RDBMS store among the data stores plus the main store. The set
        // drops duplicates when several stores share a type.
        return StreamEx.of(studioProject.getDataStores()).select(RdbmsStore.class)
                .append(StreamEx.of(studioProject.getMainDataStore()))
                .map(rdbmsStore -> rdbmsStore.getDbProperties().getType()).toImmutableSet();
    }

    private boolean actualDriverIsInTomcatLibFolder(@NotNull StudioProject studioProject, @NotNull File studioDriver) throws IOException {
        File tomcatDriver =
                Paths.get(studioProject.getTomcatPath(), "lib", studioDriver.getName()).toFile();
        // A missing Tomcat file counts as not matching, so the caller copies it.
        return tomcatDriver.exists() && filesContentEquals(studioDriver, tomcatDriver);
    }

    /**
     * Without a project, only the message text is shown as an error notification. With a project,
     * the whole throwable is posted as an ExceptionEvent.
     */
    private void handleException(@Nullable Project project, @NotNull Throwable throwable) {
        if (project == null) {
            CubaNotificationsManager.showNotification(throwable.getMessage(), null, NotificationType.ERROR, null, false);
        } else {
            ExceptionEvent event = new ExceptionEvent(this, throwable, true, false);
            event.post(project);
        }
    }

    /**
     * Reads each file fully and compares SHA-256 digests rather than bytes, so equal digests are
     * taken as equal content.
     */
    private boolean filesContentEquals(@NotNull File firstFile, @NotNull File secondFile) throws IOException {
        HashCode firstFileHash = com.google.common.io.Files.asByteSource(firstFile).hash(Hashing.sha256());
        HashCode secondFileHash = com.google.common.io.Files.asByteSource(secondFile).hash(Hashing.sha256());

        return firstFileHash.equals(secondFileHash);
    }
}
