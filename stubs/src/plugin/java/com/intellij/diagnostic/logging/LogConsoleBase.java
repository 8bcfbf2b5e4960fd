// Stand-in for IntelliJ's com.intellij.diagnostic.logging.LogConsoleBase (not in kotlin-compiler): a
// Swing panel that shows the log lines written to it (writeToConsole) that its filter model accepts,
// or the lines of a reader when one is given.
package com.intellij.diagnostic.logging;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.search.GlobalSearchScope;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LogConsoleBase extends JPanel {
    private final Project project;
    private final String title;
    private final LogFilterModel model;
    private final JTextArea text = new JTextArea();
    private ProcessHandler process;

    public LogConsoleBase(@NotNull Project project, @Nullable Reader reader, String title, boolean buffer,
                          @NotNull LogFilterModel model, @NotNull GlobalSearchScope scope) {
        super(new BorderLayout());
        this.project = project;
        this.title = title;
        this.model = model;
        text.setEditable(false);
        add(new JScrollPane(text), BorderLayout.CENTER);
        if (reader != null) {
            Thread thread = new Thread(() -> readAll(reader), "Log console " + title);
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void readAll(Reader reader) {
        try (BufferedReader lines = new BufferedReader(reader)) {
            String line;
            while ((line = lines.readLine()) != null) {
                writeToConsole(line + '\n', null);
            }
        } catch (IOException ignored) {
            // the log ended
        }
    }

    public abstract boolean isActive();

    /** The process whose log this console shows. */
    public void attachStopLogConsoleTrackingListener(ProcessHandler process) {
        // Only the process is stored and no listener is added, unlike IntelliJ, which stops
        // tracking the log when the process ends.
        this.process = process;
    }

    /**
     * The content type is ignored and each accepted line is appended as plain text, where IntelliJ
     * prints it in its console view with that type's attributes.
     */
    public void writeToConsole(@NotNull String line, @Nullable Key<?> contentType) {
        if (!model.isApplicable(line)) {
            return;
        }
        SwingUtilities.invokeLater(() -> text.append(line));
    }

    public void clear() {
        SwingUtilities.invokeLater(() -> text.setText(""));
    }

    public String getTitle() {
        return title;
    }

    @NotNull
    public JPanel getComponent() {
        return this;
    }
}
