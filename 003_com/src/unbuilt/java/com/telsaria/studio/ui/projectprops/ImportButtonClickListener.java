/*
 * Handles the import window's OK button. For the Git source it clones or downloads the repository
 * into the selected folder on a background thread, checks that the result holds build.gradle or
 * settings.gradle, and then continues on the UI thread; for a local folder it continues directly.
 * Both paths end in openOrImportDirectory, which selects a project already registered for that
 * path, or imports a new one with the namespace stored in the project or one the user is asked
 * for.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.telsaria.studio.ui.pm.ImportProjectWindow;
import com.google.common.base.Strings;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.common.CloseCallback;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;

class ImportButtonClickListener implements Button.ClickListener {

    final ImportProjectWindow owner;

    ImportButtonClickListener(ImportProjectWindow owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // In Git mode the tree selection is the parent folder to clone into; in local mode it is
        // the project folder itself.
        File value = (File) owner.fileTree.getValue();
        if (ImportProjectWindow.GIT_SOURCE.equals(owner.sourceSelector.getValue())) {
            // clone repository to directory - value.getAbsolutePath()

            OptionsDialog progressWindow = owner.app.showOptionDialog("", (CloseCallback) null);
            // The dialog only signals that work is running, so it must stay open until the finally
            // block below closes it.
            progressWindow.setCloseOnAction(false);
            progressWindow.enableCompactMode();

            // A new single-thread executor per click keeps the slow clone off the UI request
            // thread; it is shut down in the finally block so its thread does not outlive the
            // task.
            ExecutorService executor = StudioExecutors.newSingleThreadExecutor("ImportProjectWindowExecutor");
            executor.submit(() -> {
                try {
                    File folder = owner.cloneRepository(value);
                    // cloneRepository has already shown its own error when it returns null, so
                    // nothing more is reported here.
                    if (folder == null)
                        return;

                    owner.app.showMessage(owner.messages.getMessage("ImportProjectWindow.projectDownloaded"));

                    // Verify the cloned project contains build.gradle or settings.gradle
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(
                            folder.toPath(), "{build.gradle,settings.gradle}")) {
                        //directory must contain build.gradle or settings.gradle
                        if (!stream.iterator().hasNext()) {
                            owner.app.showMessage(owner.messages.format("ImportProjectWindow.notCubaProject", folder.getAbsolutePath()));
                            return;
                        }
                    } catch (IOException e) {
                        owner.app.showMessageWithDetails(owner.messages.format("ImportProjectWindow.notCubaProject", folder.getAbsolutePath()), e.getMessage());
                        return;
                    }

                    // Code on this background thread must take the session lock through
                    // accessSynchronously before touching UI components.
                    owner.app.accessSynchronously(() -> openOrImportDirectory(folder));
                } finally {
                    // This runs on every exit, including the early returns above, so the progress
                    // dialog is always closed; push sends the changes to the browser because no
                    // client request is pending from this thread.
                    owner.app.accessSynchronously(() -> {
                        progressWindow.disableCompactMode();
                        progressWindow.close();
                    });
                    owner.app.push();
                    executor.shutdownNow();
                }
            });
        } else {
            openOrImportDirectory(value);
        }
    }

    private void openOrImportDirectory(File file) {
        // check that a project with the same folder hasn't already been opened
        Project project = owner.projectRegistry.findByPath(file.getPath());
        if (project != null) {
            Notification.show(owner.messages.getMessage("ImportProjectWindow.projectAlreadyImported"),
                    Notification.Type.WARNING_MESSAGE);

            ProjectSelectionScreen projectSelectionScreen = owner.app.getScreen(ProjectSelectionScreen.class);
            projectSelectionScreen.selectProject(project);
        } else {
            // A namespace already stored in the project skips the prompt; a null or empty one
            // opens the namespace dialog, whose handler finishes the import.
            String namespace = owner.readNamespace(file);
            if (!Strings.isNullOrEmpty(namespace)) {
                owner.close();
                owner.importAndOpenProject(file, namespace);
            } else {
                //ask user for a namespace
                owner.promptNamespaceAndImport(file);
            }
        }
    }
}
