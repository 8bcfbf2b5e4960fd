// Stand-in for IntelliJ's com.intellij.execution.process.ProcessHandler (not in kotlin-compiler): a
// running process as the IDE sees it; the subclass says how it is destroyed or detached, and its
// notifications (start, text, end, detach) go to the listeners attached to it (the console).
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ProcessHandler {
    private final List<ProcessListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean started;
    private volatile boolean terminating;
    private volatile boolean terminated;
    private volatile Integer exitCode;

    protected abstract void destroyProcessImpl();

    protected abstract void detachProcessImpl();

    public abstract boolean detachIsDefault();

    @Nullable
    public abstract OutputStream getProcessInput();

    public void addProcessListener(@NotNull ProcessListener listener) {
        listeners.add(listener);
    }

    public void removeProcessListener(@NotNull ProcessListener listener) {
        listeners.remove(listener);
    }

    /**
     * IntelliJ ignores a second start; here every call notifies the listeners again.
     */
    public void startNotify() {
        started = true;
        for (ProcessListener listener : listeners) {
            listener.startNotified(new ProcessEvent(this, null, 0));
        }
    }

    public boolean isStartNotified() {
        return started;
    }

    /**
     * Unlike IntelliJ, listeners get no processWillTerminate event before the process is destroyed
     * or detached.
     */
    public void destroyProcess() {
        if (!terminated && !terminating) {
            terminating = true;
            destroyProcessImpl();
        }
    }

    public void detachProcess() {
        if (!terminated && !terminating) {
            terminating = true;
            detachProcessImpl();
        }
    }

    public boolean isProcessTerminating() {
        return terminating && !terminated;
    }

    public boolean isProcessTerminated() {
        return terminated;
    }

    @Nullable
    public Integer getExitCode() {
        return exitCode;
    }

    public void notifyTextAvailable(@NotNull String text, @NotNull Key<?> outputType) {
        for (ProcessListener listener : listeners) {
            listener.onTextAvailable(new ProcessEvent(this, text, 0), outputType);
        }
    }

    protected void notifyProcessTerminated(int exitCode) {
        notifyEnd(exitCode);
    }

    protected void notifyProcessDetached() {
        notifyEnd(0);
    }

    /**
     * IntelliJ holds back the end event until start has been notified; here it goes out at once
     * even if startNotify was never called.
     */
    private void notifyEnd(int code) {
        if (terminated) {
            return;
        }
        terminated = true;
        exitCode = code;
        for (ProcessListener listener : listeners) {
            listener.processTerminated(new ProcessEvent(this, null, code));
        }
    }
}
