/*
 * Handles the import action button. For the Git source it clones or downloads into the chosen
 * directory on a worker thread, waits for that task, and then checks that the result holds
 * build.gradle or settings.gradle; for a local folder it uses the chosen directory as is. Both
 * paths end in openOrImport, which selects a project already registered at that path, or else
 * reads the stored namespace and asks the user for one when it is missing.
 */
package com.telsaria.studio.ui.importproject;

import com.google.common.base.Strings;
import com.telsaria.studio.common.ExecutorFactory;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.ProgressDialog;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.annotation.Nullable;

class ImportButtonClickListener implements Button.ClickListener {

    final ImportProjectWindow window;

    ImportButtonClickListener(ImportProjectWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        File currentDir = (File) window.directoryField.getValue();

        if (window.GIT.equals(window.sourceOption.getValue())) {
            final ProgressDialog progressDialog = window.app.showWaitDialog("", null);
            // The user cannot close the wait dialog; the task's finally block hides and closes it
            // through app.access and pushes the change, whether or not the download succeeded.
            progressDialog.setCloseable(false);
            progressDialog.show();

            ExecutorService executor = ExecutorFactory.createExecutor("ImportProjectWindowExecutor");

            // This one-element array lets the lambda hand back the directory; it stays null when
            // createProject returns null or throws, and that ends the handler below.
            final File[] result = new File[1];
            Future<?> future = executor.submit(() -> {
                try {
                    result[0] = window.createProject(currentDir);

                    window.app.showMessage(window.messages.getMessage("ImportProjectWindow.projectDownloaded"));
                } finally {
                    window.app.access(() -> {
                        progressDialog.hide();
                        progressDialog.close();
                    });
                    window.app.push();
                    executor.shutdownNow();
                }
            });

            try {
                // Blocks until the task ends. A failure inside the task arrives as
                // ExecutionException and is shown as a message, leaving result[0] null.
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                window.app.showMessage("Download source from git exception", e.getMessage());
            }

            File downloadedDir = result[0];
            if (downloadedDir == null) {
                return;
            }

            // The glob matches only build.gradle or settings.gradle at the top level. Either an
            // empty stream or an I/O error stops the import with the same message.
            try (DirectoryStream<Path> folderContent = Files.newDirectoryStream(downloadedDir.toPath(), "{build.gradle,settings.gradle}")) {
                if (!folderContent.iterator().hasNext()) {
                    window.app.showMessage(
                            window.messages.getMessage("ImportProjectWindow.notCubaProject", downloadedDir.getAbsolutePath()));
                    return;
                }
            } catch (IOException e) {
                window.app.showMessage(
                        window.messages.getMessage("ImportProjectWindow.notCubaProject", downloadedDir.getAbsolutePath()),
                        e.getMessage());
                return;
            }

            openOrImport(downloadedDir);
            return;
        }

        openOrImport(currentDir);
    }

    /**
     * A path the project manager already knows is only selected on the project selection screen
     * and never imported again. Otherwise a stored namespace imports at once, and a null or empty
     * one opens the namespace dialog.
     */
    private void openOrImport(File file) {
        Project existingProject = findExistingProject(file);
        if (existingProject != null) {
            Notification.show(
                    window.messages.getMessage("ImportProjectWindow.projectAlreadyImported"),
                    Notification.Type.WARNING_MESSAGE);
            ProjectSelectionScreen projectSelectionScreen = window.app.getScreen(ProjectSelectionScreen.class);
            projectSelectionScreen.selectProject(existingProject);
        } else {
            String namespace = window.readNamespace(file);
            if (Strings.isNullOrEmpty(namespace)) {
                window.askNamespace(file);
            } else {
                window.close();
                window.importOrOpen(file, namespace);
            }
        }
    }

    @Nullable
    private Project findExistingProject(File file) {
        // Compares File.getPath with the stored path as plain strings, so a relative and an
        // absolute path to the same folder do not match.
        for (Project project : window.projects.getProjects()) {
            if (file.getPath().equals(project.getPath())) {
                return project;
            }
        }
        return null;
    }
}
