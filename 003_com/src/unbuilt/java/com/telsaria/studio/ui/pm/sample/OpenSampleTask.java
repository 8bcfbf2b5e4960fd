/*
 * Runs when a sample is opened. It refuses a target folder that is not empty; otherwise it starts
 * the download of the selected sample on its own single-thread executor and then records the
 * target's parent folder as the last project directory.
 */
package com.telsaria.studio.ui.pm.sample;

import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.vaadin.data.util.BeanItem;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;

class OpenSampleTask implements Runnable {

    final SampleProjectWindow window;

    OpenSampleTask(SampleProjectWindow window) {
        this.window = window;
    }

    @Override
    public void run() {
        File projectPathFile = new File(window.getPath());
        File[] projectPathFiles = projectPathFile.listFiles();
        // listFiles returns null for a missing path or a non-directory, so both pass this check;
        // only an existing folder that has entries stops the open.
        if (projectPathFiles != null && projectPathFiles.length > 0) {
            window.app.showNotification(window.messages.format("SampleProjectWindow.dirNotEmpty", projectPathFile));
            return;
        }
        Object sampleId = window.sampleTable.getValue();
        if (sampleId != null) {
            BeanItem<?> item = window.sampleContainer.getItem(sampleId);

            Path projectPath = Paths.get(window.getPath());
            final OptionsDialog dialog = window.selectionScreen.getOpeningWindow();
            // The executor is passed to the download task, which shuts it down when it finishes.
            final ExecutorService downloadService = StudioExecutors.newSingleThreadExecutor("SampleProjectLayoutExecutor");
            downloadService.submit(new SampleDownloadTask(this, dialog, item, projectPath, downloadService));
        }

        // This runs whenever the folder check passes, whether or not a sample is selected, and
        // before the download finishes. A path with no parent, such as a bare name, saves nothing.
        Path projectPath = Paths.get(String.valueOf(window.pathField.getValue()));
        if (projectPath.getParent() != null) {
            window.workspace.setLastProjectDir(projectPath.getParent().toString());
            window.workspace.saveSettings();
        }
    }
}
