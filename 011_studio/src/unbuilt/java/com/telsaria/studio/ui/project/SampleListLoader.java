/*
 * Loads the sample repository in the background and stores it on the screen, then shows the sample
 * list; on failure it logs a warning and shows the error message instead.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.telsaria.studio.common.Background;
import com.telsaria.studio.ui.app.App;
import com.vaadin.ui.Label;

import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.StringEscapeUtils;

class SampleListLoader implements Runnable {
    final Label label;
    final ExecutorService executor;
    final ProjectSelectionScreen screen;

    SampleListLoader(ProjectSelectionScreen screen, Label valueLabel, ExecutorService executor) {
        this.screen = screen;
        this.label = valueLabel;
        this.executor = executor;
    }

    @Override
    @Background
    public void run() {
        try {
            screen.samplesRepository = this.screen.historyHandler.loadRepository();
            Label targetLabel = label;
            App app = screen.app;
            app.accessSynchronously(() -> {
                // The label text comes from the SampleProjectWindow.gitRepo message, filled with
                // the repository's getQueryAll value.
                targetLabel.setValue(screen.messages.format("SampleProjectWindow.gitRepo", this.screen.samplesRepository.getQueryAll()));
                screen.showSamplesList();
            });
        } catch (Exception e) {
            final String message = "Unable to read the list of samples: " + e;
            screen.log.warn(message, e);
            screen.app.accessSynchronously(() -> {
                // The message is escaped because the label renders HTML; pre-line keeps any line
                // breaks in the exception text.
                screen.pleaseWaitLabel.setMessage("<b style='white-space: pre-line;'>" + StringEscapeUtils.escapeHtml(message) + "</b>");
                screen.setContent(screen.pleaseWaitLabel);
            });
        } finally {
            // Shutting down in finally frees the passed executor whether loading worked or not.
            executor.shutdown();
        }
    }
}
