// Stand-in for IntelliJ's com.intellij.execution.impl.ConsoleViewImpl (not in kotlin-compiler): a
// read-only text area that shows, on the event thread, the text of the processes it is attached to.
package com.intellij.execution.impl;

import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

/**
 * Appends each attached process's text to a read-only Swing text area on the event thread; unlike
 * IntelliJ's console, it ignores the output type, so stdout, stderr and system text look alike,
 * and it never takes user input whatever the viewer flag says.
 */
public class ConsoleViewImpl implements ConsoleView {
    private final Project project;
    private final JTextArea text = new JTextArea();
    private final JScrollPane component = new JScrollPane(text);

    public ConsoleViewImpl(@NotNull Project project, boolean viewer) {
        this.project = project;
        text.setEditable(false);
    }

    @Override
    public void attachToProcess(ProcessHandler processHandler) {
        processHandler.addProcessListener(new ProcessListener() {
            @Override
            public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
                String line = event.getText();
                SwingUtilities.invokeLater(() -> text.append(line));
            }
        });
    }

    @NotNull
    @Override
    public JComponent getComponent() {
        return component;
    }
}
