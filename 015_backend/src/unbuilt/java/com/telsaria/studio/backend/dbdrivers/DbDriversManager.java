/*
 * Manages database driver jars that the user must supply, keeping one fixed-name copy of each in
 * the studio library folder and mirroring the needed ones into a project's Tomcat lib folder.
 * Adding and removing act on the studio library folder and mark that a restart is needed; copying
 * to Tomcat reads from that folder and writes into the project's Tomcat installation. The map of
 * file names decides which database types count as proprietary, and every lookup goes through it.
 * Failures are reported to the user through notifications or an exception event rather than
 * thrown.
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

/**
 * Class, responsible for copying db drivers in studio-lib to tomcat.
 */
public class DbDriversManager {
    /**
     * Its keys are the database types that count as proprietary, and its values are the fixed jar
     * names under which each driver is stored. A type missing from this map makes every method
     * here treat it as having no driver.
     */
    private final Map<DbType, String> proprietaryDriverFileNames =
            ImmutableMap.of(DbType.ORACLE, "ojdbc6.jar", DbType.MYSQL, "mysql-connector-java.jar");
    /**
     * This becomes true after a driver file is successfully copied in or deleted, and it stays
     * true on later calls.
     */
    private boolean restartRequired = false;

    /**
     * Fetches the instance registered as a platform service, so all callers share one instance and
     * its restart flag.
     */
    public static DbDriversManager getInstance() {
        return ServiceManager.getService(DbDriversManager.class);
    }

    public boolean driverIsProprietary(@NotNull DbType dbType) {
        return proprietaryDriverFileNames.containsKey(dbType);
    }

    /**
     * This is true only for a proprietary type whose jar file currently exists in the studio
     * library folder.
     */
    public boolean proprietaryDriverInStudioLib(@NotNull DbType dbType) {
        return getProprietaryDriver(dbType) != null;
    }

    /**
     * The source file is copied under the fixed name from the map, not under its own name. For
     * example, any chosen Oracle jar becomes ojdbc6.jar.
     */
    public void addProprietaryDriver(@Nullable Project project,
                                     @NotNull DbType dbType, @NotNull Path driverFilePath) {
        // no need to do anything if driver has been already added
        if (proprietaryDriverInStudioLib(dbType))
            return;

        // The copy runs inside a write action, and a failed copy leaves the restart flag
        // unchanged.
        ApplicationManager.getApplication().runWriteAction(() -> {
            try {
                Files.copy(driverFilePath,
                        Paths.get(Studio.getLibPath(), proprietaryDriverFileNames.get(dbType)),
                        StandardCopyOption.REPLACE_EXISTING);

                restartRequired = true;
            } catch (IOException e) {
                handleException(project, e);
            }
        });
    }

    @SuppressWarnings("RedundantIfStatement")
    public void removeProprietaryDriver(@Nullable Project project, @NotNull DbType dbType) {
        // This is null both for non-proprietary types and for drivers that are not present, and in
        // either case there is nothing to delete.
        File driverFile = getProprietaryDriver(dbType);
        if (driverFile == null)
            return;

        ApplicationManager.getApplication().runWriteAction(() -> {
            try {
                // A failed delete only shows an error and leaves the restart flag unchanged.
                if (driverFile.delete())
                    restartRequired = true;
                else {
                    CubaNotificationsManager.showNotification(DbDriversBundle.message("Manager.errors.cannotDeleteFile",
                            driverFile.getPath()),
                            NotificationType.ERROR, project);
                }
            } catch (SecurityException e) {
                handleException(project, e);
            }
        });
    }


    /**
     * This returns false as soon as the first driver fails to copy, so drivers after it in the map
     * are not attempted; otherwise it returns true, even when nothing was copied.
     */
    public boolean copyProprietaryDriversToTomcat(@NotNull Project project) {
        StudioProject pr = StudioProject.getInstance(project);

        // The set is computed before the write command, so the loop checks membership against a
        // fixed snapshot of the project's stores.
        Set<DbType> projectDbTypes = getProjectDbTypes(pr);

        return WriteCommandAction.writeCommandAction(project)
                .withName("Copying database drivers to tomcat")
                .compute(() ->
                         {
                             for (Map.Entry<DbType, String> entry : proprietaryDriverFileNames.entrySet()) {
                                 // For example, if the project uses ORACLE and MYSQL, only
                                 // ojdbc6.jar is considered.
                                 if (projectDbTypes.contains(entry.getKey())
                                         && entry.getKey() != DbType.MYSQL /* mysql driver is not copied */) {
                                     String driverFileName = entry.getValue();
                                     // getting driver jar file
                                     File driverJarFile = Paths.get(Studio.getLibPath(), driverFileName).toFile();
                                     try {
                                         // if no driver in lib, skip it
                                         if (!driverJarFile.exists())
                                             continue;

                                         // The copy is skipped when Tomcat already holds a file
                                         // with the same name and identical content, so it only
                                         // runs for missing or changed jars.
                                         if (actualDriverIsInTomcatLibFolder(pr, driverJarFile))
                                             continue;

                                         // if tomcat lib folder does not exist and cannot be created, show error
                                         File tomcatLibFolder = Paths.get(pr.getTomcatPath(), "lib").toFile();
                                         // The exists check comes first because mkdirs returns
                                         // false for a folder that is already there.
                                         if (tomcatLibFolder.exists() || tomcatLibFolder.mkdirs()){
                                             Files.copy(driverJarFile.toPath(),
                                                     Paths.get(pr.getTomcatPath(), "lib", driverFileName),
                                                     StandardCopyOption.REPLACE_EXISTING);
                                         } else {
                                             CubaNotificationsManager.showNotification(
                                                     DbDriversBundle.message("Manager.errors.cannotCreateFile",
                                                             tomcatLibFolder.getPath()),
                                                     NotificationType.ERROR, project);
                                             // stop copying
                                             return false;
                                         }
                                     } catch (IOException e) {
                                         // error copying file or error creating folder, show error
                                         handleException(project, e);
                                         // stop copying
                                         return false;
                                     }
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
        // This returns null for a type with no entry in the map, so the String overload is never
        // called with a null name.
        return driverIsProprietary(dbType) ? getProprietaryDriver(proprietaryDriverFileNames.get(dbType)) : null;
    }

    @Nullable
    private File getProprietaryDriver(@NotNull String fileName) {
        File fileToCheck = Paths.get(Studio.getLibPath(), fileName).toFile();
        return fileToCheck.exists() ? fileToCheck : null;
    }

    @NotNull
    private Set<DbType> getProjectDbTypes(@NotNull StudioProject studioProject) {
        // Only RDBMS stores are taken from the data stores list, and the main store is always
        // appended. Because the result is a set, two stores of the same type yield a single entry.
        return
                StreamEx
                        .of(studioProject.getDataStores())
                        .select(RdbmsStore.class)
                        .append(
                                StreamEx.of(studioProject.getMainDataStore())
                        )
                        .map(store -> store.getDbProperties().getType())
                        .toImmutableSet();
    }

    private boolean actualDriverIsInTomcatLibFolder(@NotNull StudioProject studioProject, @NotNull File studioDriver) {
        File tomcatDriver = Paths.get(studioProject.getTomcatPath(), "lib", studioDriver.getName()).toFile();
        // The content is compared only after the existence check, so a missing Tomcat copy is
        // never hashed.
        return tomcatDriver.exists() && filesContentEquals(studioDriver, tomcatDriver);
    }

    private void handleException(@Nullable Project project, @NotNull Throwable exception) {
        // With no project there is no event target, so the error is shown as a plain notification;
        // otherwise an exception event is posted to that project.
        if (project == null)
            CubaNotificationsManager.showNotification(exception.getMessage(), null, NotificationType.ERROR, null, false);
        else
            new ExceptionEvent(this, exception, true, false).post(project);
    }

    /**
     * @return {@code true} if the files contents are equal, {@code false} otherwise
     */
    private boolean filesContentEquals(@NotNull File first, @NotNull File second) {
        try {
            // Both files are read in full and their SHA-256 digests are compared, so equal content
            // is detected whatever the files' timestamps or paths.
            return
                    com.google.common.io.Files.asByteSource(first).hash(Hashing.sha256()).equals(
                            com.google.common.io.Files.asByteSource(second).hash(Hashing.sha256()));
        } catch (IOException e) {
            // a file that cannot be read is treated as different, so the driver is copied again
            return false;
        }
    }
}
