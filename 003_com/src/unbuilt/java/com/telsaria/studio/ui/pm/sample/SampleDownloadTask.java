/*
 * Background job that downloads one sample into the target path and opens it. Every UI change goes
 * through accessSynchronously because the task runs on the executor's thread. After the download
 * it reads the project's namespace and its unknown repositories. With none, the sample is
 * registered at once; otherwise an editor is shown and registration waits for the user to confirm
 * it. The finally block closes the opening dialog and shuts down the executor the task was given.
 */
package com.telsaria.studio.ui.pm.sample;

import com.telsaria.studio.common.BackgroundTask;
import com.telsaria.studio.common.model.RepositoryInfo;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.projectprops.UnknownRepositoriesEditor;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;
import java.util.Collection;
import java.util.concurrent.ExecutorService;

class SampleDownloadTask implements Runnable {

    final OptionsDialog progress;
    final BeanItem item;
    final Path targetPath;
    final ExecutorService executor;
    final OpenSampleTask parentTask;

    SampleDownloadTask(OpenSampleTask parentTask, OptionsDialog progress, BeanItem item, Path targetPath, ExecutorService executor) {
        this.parentTask = parentTask;
        this.progress = progress;
        this.item = item;
        this.targetPath = targetPath;
        this.executor = executor;
    }

    @BackgroundTask
    @Override
    public void run() {
        try {
            // The dialog header tracks progress, showing the downloading message first and then
            // the opening message.
            parentTask.window.app.accessSynchronously(() -> {
                progress.setHeader(parentTask.window.messages.getMessage("SampleProjectLayout.downloadingSample"));
            });
            Path projectPath = parentTask.window.sampleLoader.downloadSample((RepositoryInfo) item.getBean(), targetPath);
            parentTask.window.app.accessSynchronously(() -> {
                progress.setHeader(parentTask.window.messages.getMessage("ProjectSelectionScreen.openingProject"));
            });

            File projectPathFile = projectPath.toFile();

            String namespace = parentTask.window.metadataReader.readProperty(projectPathFile, "namespace");
            Collection unknownEntries = parentTask.window.metadataReader.findUnknownRepositories(projectPathFile);
            // With no unknown repositories no confirmation is needed; registerSample posts its own
            // UI work.
            if (unknownEntries.isEmpty()) {
                parentTask.window.registerSample(projectPath, projectPathFile, namespace);
            } else {
                parentTask.window.app.accessSynchronously(() -> {
                UnknownRepositoriesEditor editor = new UnknownRepositoriesEditor(parentTask.window.app);
                editor.setRepositories(unknownEntries);
                // The intersection cast makes the lambda serializable, as Vaadin listeners are
                // kept in serializable session state. If the editor closes without confirmation,
                // nothing is opened.
                editor.addCloseListener((Window.CloseListener & Serializable) e -> {
                    if (editor.isConfirmed()) {
                        parentTask.window.registerSample(projectPath, projectPathFile, namespace);
                    }
                });
                parentTask.window.app.showWindow(editor);
                });
            }
        } catch (IOException e) {
            // An IOException is shown to the user; unchecked errors from the download propagate as
            // they are, and finally still runs.
            parentTask.window.app.showAccessSynchronouslyNotification(String.valueOf(e.getMessage()));
        } finally {
            // This runs on success and on failure. When there are unknown repositories, the
            // opening dialog closes right after the editor is shown, not after it is confirmed.
            parentTask.window.app.accessSynchronously(parentTask.window.selectionScreen::closeOpeningWindow);

            // shutdown lets this running task finish and then frees the thread.
            executor.shutdown();
        }
    }
}
