/*
 * Holds a snapshot of process console lines for a ConsolePanel and flags when the snapshot
 * changes. Writers replace the whole list through setLines or setTomcatNotFound and set the
 * pending flag. Unless UI updates are switched off, they also refresh the panel synchronously
 * under the app's session lock. The panel reads through isUpdated and drain, and drain clears the
 * flag.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.pm.ProcessOutputSource;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;

class ConsoleBuffer2 implements ProcessOutputSource, ConsoleBuffer {

    private ConsolePanel panel;
    /**
     * The code shown only replaces this list and never edits it in place, so drain can return the
     * list object itself.
     */
    private List<ConsoleMessage> lines = Collections.emptyList();
    private boolean pending = false;
    private boolean updateUi = true;

    ConsoleBuffer2(ConsolePanel panel) {
        this.panel = panel;
    }

    public void setUpdateUi(boolean updateUi) {
        this.updateUi = updateUi;
    }

    @Override
    public void clear() {
        lines = Collections.emptyList();
        pending = true;
    }

    @Override
    public boolean isUpdated() {
        return pending;
    }

    @Override
    public List<ConsoleMessage> drain() {
        pending = false;
        return lines;
    }

    public void setLines(List<String> newLines) {
        lines = newLines.stream()
                .map(line -> new ConsoleMessage(StringEscapeUtils.escapeHtml(line)))
                .collect(Collectors.toList());
        pending = true;
        if (updateUi) {
            panel.app.accessSynchronously(() -> panel.refreshContent(false));
        }
    }

    public void setTomcatNotFound(Path path) {
        lines = Collections.singletonList(new ConsoleMessage(panel.messages.format("ConsolePanel.tomcat.notFound", path)));
        pending = true;
        if (updateUi) {
            panel.app.accessSynchronously(() -> panel.refreshContent(false));
        }
    }
}
