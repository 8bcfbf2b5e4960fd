/*
 * Holds the latest log lines for a ConsolePanel together with a dirty flag. setLines,
 * showTomcatNotFound and clear replace the list and set the flag, and takeLines hands the list out
 * and resets the flag. When notifyUi is on, setLines and showTomcatNotFound also run a task under
 * the app's UI lock, while clear never notifies.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.project.LogSource;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

class TomcatLogBuffer implements LogSource, LogListener {

    ConsolePanel host;

    private List<String> lines = Collections.emptyList();
    private boolean dirty = false;

    private boolean notifyUi = true;

    TomcatLogBuffer(ConsolePanel host) {
        this.host = host;
    }

    public void setNotifyUi(boolean notifyUi) {
        this.notifyUi = notifyUi;
    }

    @Override
    public void clear() {
        lines = Collections.emptyList();
        dirty = true;
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public List<String> takeLines() {
        dirty = false;
        // The held list is returned as is, not copied.
        return lines;
    }

    public void setLines(List<String> lines) {
        this.lines = lines;
        dirty = true;
        if (notifyUi)
            host.app.accessSynchronously(new LinesChangedTask(this));
    }

    public void showTomcatNotFound(Path catalinePath) {
        lines = Collections.singletonList(host.messages.getMessage("ConsolePanel.tomcat.notFound", new Object[]{catalinePath}));
        dirty = true;
        if (notifyUi)
            host.app.accessSynchronously(new NotFoundTask(this));
    }
}
