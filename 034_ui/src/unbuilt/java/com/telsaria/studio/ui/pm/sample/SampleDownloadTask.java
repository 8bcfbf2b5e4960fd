/*
 * Downloads a chosen sample project on a background thread and then opens it. If the project uses
 * repositories that the project reader does not recognise, the user is asked first. All UI changes
 * go through the app's synchronous access. The finally block ends the list view's loading state
 * and shuts down the executor whether the task succeeds or fails.
 */
package com.telsaria.studio.ui.pm.sample;

import com.telsaria.studio.common.BackgroundThread;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.SampleProject;
import com.telsaria.studio.ui.app.ProgressDialog;
import com.telsaria.studio.ui.pm.UnknownRepositoriesWindow;
import com.vaadin.data.util.BeanItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.concurrent.ExecutorService;

class SampleDownloadTask implements Runnable {
    final SampleProjectLayout owner;
    final ProgressDialog status;
    final BeanItem sample;
    final Path targetPath;
    final ExecutorService executor;

    SampleDownloadTask(SampleProjectLayout sampleProjectLayout, ProgressDialog status, BeanItem sample, Path targetPath, ExecutorService executor) {
        this.owner = sampleProjectLayout;
        this.status = status;
        this.sample = sample;
        this.targetPath = targetPath;
        this.executor = executor;
    }

    @BackgroundThread
    @Override
    public void run() {
        try {
            // run executes off the UI thread, so every status change is wrapped in
            // accessSynchronously.
            owner.window.app.accessSynchronously(() -> status.setStatus(owner.window.messages.getMessage("SampleProjectLayout.downloadingSample")));
            // The bean held by the item must be a SampleProject, or this cast fails.
            Path sampleDir = owner.window.downloader.download((SampleProject) sample.getBean(), targetPath);
            owner.window.app.accessSynchronously(() -> status.setStatus(owner.window.messages.getMessage("ProjectSelectionScreen.openingProject")));

            File projectFile = sampleDir.toFile();
            // The downloaded directory itself serves as the project file, and its "namespace"
            // property becomes the component name.
            String componentName = owner.window.projectReader.readProperty(projectFile, "namespace");

            Collection<Repository> unknownAddons = owner.window.projectReader.findUnknownRepositories(projectFile);
            if (unknownAddons.isEmpty()) {
                // This is called straight from the background thread; openSample wraps its own UI
                // work in synchronous access.
                owner.window.openSample(sampleDir, projectFile, componentName);
            } else {
                owner.window.app.accessSynchronously(() -> {
                    UnknownRepositoriesWindow window = new UnknownRepositoriesWindow(owner.window.app);
                    window.setRepositories(unknownAddons);

                    // Closing the window without confirming leaves the sample downloaded but not
                    // opened.
                    window.addCloseListener(event -> {
                        if (window.isConfirmed()) {
                            owner.window.openSample(sampleDir, projectFile, componentName);
                        }
                    });
                    owner.window.app.showWindow(window);
                });
            }
        } catch (IOException e) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing.
            owner.window.app.showAccessSynchronouslyNotification(String.valueOf(e.getMessage()));
        } finally {
            // When the confirmation window is shown, this runs as soon as the window appears, so
            // loading ends before the user chooses.
            owner.window.app.accessSynchronously(owner.window.listView::finishLoading);
            // After shutdown the executor accepts no new tasks, so each executor handles this one
            // download.
            executor.shutdown();
        }
    }
}
