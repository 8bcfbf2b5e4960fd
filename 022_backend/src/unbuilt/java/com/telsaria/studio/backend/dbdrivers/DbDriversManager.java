/*
 * Application service that manages proprietary database driver jars in the studio lib directory,
 * one file name per database type. It copies a user-supplied jar there, deletes it, and copies
 * jars that are present into a project's tomcat lib folder. A successful add or remove sets a flag
 * that callers read through isRestartRequired; nothing in this class clears it. Failures are
 * reported either as a notification or as an ExceptionEvent posted to the project.
 */
package com.telsaria.studio.backend.dbdrivers;

import com.google.common.collect.ImmutableMap;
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
     * Only ORACLE and MYSQL count as proprietary; each file name is used both in the studio lib
     * directory and in tomcat's lib folder.
     */
    private final Map<DbType, String> proprietaryDriverFileNames =
            ImmutableMap.of(DbType.ORACLE, "ojdbc6.jar", DbType.MYSQL, "mysql-connector-java.jar");
    private boolean restartRequired = false;

    public static DbDriversManager getInstance() {
        return ServiceManager.getService(DbDriversManager.class);
    }

    public boolean driverIsProprietary(DbType dbType) {
        return proprietaryDriverFileNames.containsKey(dbType);
    }

    /**
     * True only when the type is proprietary and its jar exists in the studio lib directory.
     */
    public boolean proprietaryDriverInStudioLib(@NotNull DbType dbType) {
        return getProprietaryDriver(dbType) != null;
    }

    public void addProprietaryDriver(@Nullable Project project, @NotNull DbType dbType, @NotNull Path driverFilePath) {
        // An existing jar is kept, so adding a jar for a type that already has one does nothing,
        // even if the new file differs.
        if (proprietaryDriverInStudioLib(dbType))
            return;

        // The copy runs in a write action; the restart flag is set only after the copy succeeds,
        // and an IOException leaves it unchanged.
        ApplicationManager.getApplication().runWriteAction(() -> {
            try {
                Files.copy(
                        driverFilePath,
                        Paths.get(Studio.getLibPath(), proprietaryDriverFileNames.get(dbType)),
                        StandardCopyOption.REPLACE_EXISTING);

                restartRequired = true;
            } catch (IOException e) {
                handleException(project, e);
            }
        });
    }

    public void removeProprietaryDriver(@Nullable Project project, @NotNull DbType dbType) {
        File driver = getProprietaryDriver(dbType);
        if (driver == null)
            return;

        ApplicationManager.getApplication().runWriteAction(() -> {
            try {
                // A false return from delete is reported as an error notification naming the path,
                // and the restart flag stays unset.
                if (driver.delete()) {
                    restartRequired = true;
                } else {
                    CubaNotificationsManager.showNotification(
                            DbDriversBundle.message("Manager.errors.cannotDeleteFile", driver.getPath()),
                            NotificationType.ERROR, project);
                }
            } catch (SecurityException e) {
                handleException(project, e);
            }
        });
    }

    /**
     * Returns false at the first copy failure, leaving later drivers uncopied, and returns true
     * otherwise, including when nothing needs copying. Example: a project using ORACLE and MYSQL
     * considers only ojdbc6.jar, since MySQL is skipped below.
     */
    public boolean copyProprietaryDriversToTomcat(@NotNull Project project) {
        StudioProject studioProject = StudioProject.getInstance(project);
        Set<DbType> dbTypes = getProjectDbTypes(studioProject);

        return WriteCommandAction.writeCommandAction(project).withName("Copying database drivers to tomcat").compute(() -> {
            for (Map.Entry<DbType, String> proprietaryDriverEntry : proprietaryDriverFileNames.entrySet()) {
                if (!dbTypes.contains(proprietaryDriverEntry.getKey())) continue;
                // MySQL driver is not copied to tomcat
                if (proprietaryDriverEntry.getKey() == DbType.MYSQL)
                    continue;
                String proprietaryDriverFileName = proprietaryDriverEntry.getValue();
                File studioDriver = Paths.get(Studio.getLibPath(), proprietaryDriverFileName).toFile();

                try {
                    // Skipped when the studio has no jar for this type or tomcat already holds one
                    // with identical content, so repeated calls do not copy again.
                    if (!studioDriver.exists() || actualDriverIsInTomcatLibFolder(studioProject, studioDriver))
                        continue;

                    Files.copy(
                            Paths.get(Studio.getLibPath(), proprietaryDriverFileName),
                            Paths.get(studioProject.getTomcatPath(), "lib", proprietaryDriverFileName),
                            StandardCopyOption.REPLACE_EXISTING);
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
    private File getProprietaryDriver(@NotNull DbType dbType) {
        return driverIsProprietary(dbType) ? getProprietaryDriver(proprietaryDriverFileNames.get(dbType)) : null;
    }

    @Nullable
    private File getProprietaryDriver(@NotNull String fileName) {
        File driverFile = Paths.get(Studio.getLibPath(), fileName).toFile();
        return driverFile.exists() ? driverFile : null;
    }

    private Set<DbType> getProjectDbTypes(StudioProject studioProject) {
        // Types come from the RDBMS data stores plus the main data store; the set removes
        // duplicates.
        return StreamEx
                .of(studioProject.getDataStores())
                .select(RdbmsStore.class)
                .append(StreamEx.of(studioProject.getMainDataStore()))
                .map(rdbmsStore -> rdbmsStore.getDbProperties().getType())
                .toImmutableSet();
    }

    private boolean actualDriverIsInTomcatLibFolder(@NotNull StudioProject studioProject, @NotNull File studioDriver) throws IOException {
        File tomcatDriver = Paths.get(studioProject.getTomcatPath(), "lib", studioDriver.getName()).toFile();
        return tomcatDriver.exists() && filesContentEquals(studioDriver, tomcatDriver);
    }

    private void handleException(@Nullable Project project, @NotNull Throwable throwable) {
        // Without a project the error is shown as a standalone notification; with a project it is
        // posted as an ExceptionEvent to that project.
        if (project == null)
            CubaNotificationsManager.showNotification(throwable.getMessage(), null, NotificationType.ERROR, null, false);
        else
            (new ExceptionEvent(this, throwable, true, false)).post(project);
    }

    private boolean filesContentEquals(File file1, File file2) throws IOException {
        // Compares SHA-256 digests of the two files, reading each file in full.
        return com.google.common.io.Files.asByteSource(file1).hash(Hashing.sha256()).equals(com.google.common.io.Files.asByteSource(file2).hash(Hashing.sha256()));
    }
}
