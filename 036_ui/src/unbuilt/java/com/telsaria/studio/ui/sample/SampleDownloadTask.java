/*
 * Runs on a background thread to build a project from the sample held in item, then hands it to
 * SampleOpenTask under the UI lock of the window's app. An IOException is shown as a notification
 * instead. The executor is shut down however run ends.
 */
package com.telsaria.studio.ui.sample;

import com.telsaria.studio.common.BackgroundThread;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SampleProject;
import com.vaadin.data.util.BeanItem;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;

class SampleDownloadTask implements Runnable {
    final OpenSampleHandler owner;
    final BeanItem item;
    final Path path;
    final ExecutorService executor;

    SampleDownloadTask(OpenSampleHandler wizard, BeanItem item,
                       Path path, ExecutorService executor) {
        this.owner = wizard;
        this.item = item;
        this.path = path;
        this.executor = executor;
    }

    @Override
    @BackgroundThread
    public void run() {
        try {
            Project project = owner.window.createProject((SampleProject) item.getBean(), path);

            owner.window.app.accessSynchronously(new SampleOpenTask(this, project));
        } catch (IOException e) {
            // String.valueOf turns a null message into the text "null".
            owner.window.app.showAccessSynchronouslyNotification(String.valueOf(e.getMessage()));
        } finally {
            executor.shutdown();
        }
    }
}
