/*
 * Loads the sample project list on a background thread and then updates the owner screen under the
 * UI lock. On success it sets the status label and builds the sample layout. On failure it logs
 * the error and shows it in the message layout. The executor passed in is shut down in every case.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.common.NewBackgroundThread;
import com.vaadin.ui.Label;

import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.StringEscapeUtils;
import com.telsaria.studio.ui.pm.ProjectSelectionScreen;

class SampleProjectLoader implements Runnable {
    final Label statusLabel;
    final ExecutorService executor;
    final ProjectSelectionScreen owner;

    SampleProjectLoader(ProjectSelectionScreen owner, Label statusLabel, ExecutorService executor) {
        this.owner = owner;
        this.statusLabel = statusLabel;
        this.executor = executor;
    }

    @Override
    @NewBackgroundThread
    public void run() {
        try {
            // Assigned before the UI block runs, because that block reads owner.gitSamplesInfo.
            owner.gitSamplesInfo = owner.gitHubApiWorker.getSamplesInfo();
            owner.app.accessSynchronously(() -> {
                statusLabel.setValue(owner.msg.format("SampleProjectWindow.gitRepo", new Object[]{owner.gitSamplesInfo.getQueryAll()}));
                owner.initSampleProjectLayout();
            });
        } catch (Exception e) {
            // The message contains the exception's toString, and it is escaped before display, so
            // any markup in it shows as text.
            String message = "Unable to read the list of samples: " + e;
            owner.log.warn(message, e);
            owner.app.accessSynchronously(() -> {
                // The pre-line style keeps line breaks that are inside the exception text.
                owner.msgLayout.setMsg("<b style='white-space: pre-line;'>" + StringEscapeUtils.escapeHtml(message) + "</b>");
                owner.addMainComponent(owner.msgLayout);
            });
        } finally {
            // This runs whether or not the load failed, so the executor's single thread is not
            // left running.
            executor.shutdown();
        }
    }
}
