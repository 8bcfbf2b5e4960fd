/*
 * Console line store that a ConsolePanel reads through ConsoleSource while writers fill it through
 * ConsoleOutput. Each write replaces the list and marks it dirty. Unless notification is switched
 * off, a write also schedules a refresh of the owner's console under the UI session lock.
 * takeLines hands out the list and clears the flag.
 */
package com.telsaria.studio.ui.app;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import com.telsaria.studio.backend.console.ConsoleOutput;

class ConsoleBuffer implements ConsoleOutput, ConsoleSource
{
    ConsolePanel owner;

    /**
     * Stored by reference; setLines keeps the caller's list as given.
     */
    private List<String> lines = Collections.emptyList();

    private boolean dirty = false;

    /**
     * When false, writes only mark the buffer dirty and schedule no refresh.
     */
    private boolean notifyOnChange = true;

    ConsoleBuffer(ConsolePanel owner) {
        this.owner = owner;
    }

    public void setNotifyOnChange(boolean notifyOnChange)
    {
        this.notifyOnChange = notifyOnChange;
    }

    @Override
    public void clear()
    {
        lines = Collections.emptyList();
        dirty = true;
    }

    @Override
    public boolean isDirty()
    {
        return dirty;
    }

    @Override
    public List<String> takeLines()
    {
        dirty = false;
        return lines;
    }

    public void setLines(List<String> lines)
    {
        this.lines = lines;
        dirty = true;
        if (notifyOnChange) {
            owner.ui.accessSynchronously(new ConsoleLinesUpdate(this));
        }
    }

    public void showTomcatNotFound(Path path)
    {
        this.lines = Collections.singletonList(owner.messages.getMessage("ConsolePanel.tomcat.notFound", path));
        dirty = true;
        if (notifyOnChange) {
            owner.ui.accessSynchronously(new ConsoleTomcatUpdate(this));
        }
    }
}
