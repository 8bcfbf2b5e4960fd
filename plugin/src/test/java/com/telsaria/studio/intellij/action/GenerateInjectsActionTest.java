/*
 * Writes a Spring Component annotation and a bean class annotated with it into a bare folder,
 * opens the folder in the host, and opens the bean with the caret inside its class. The action is
 * performed on a worker thread while the test thread finds its dialog and presses OK on the event
 * thread, accepting the preselected choice. After a true result within 30 seconds, the test reads
 * the bean's PSI text and checks it for the injected field.
 */
package com.telsaria.studio.intellij.action;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiDocumentManager;
import com.telsaria.studio.host.PluginHost;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that injects objects into a Spring bean, run from the bean's editor with the caret in the
 * class: its chooser (under a display, such as Xvfb's) offers the platform's infrastructure beans, the first of them
 * (by name) selected, and OK writes an injected field of it into the class.
 */
@Tag("ide")
@Tag("display")
class GenerateInjectsActionTest {
    /**
     * A fresh folder per test; root, made with each test instance, is disposed by tearDown after
     * it.
     */
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void injectsTheChosenInfrastructureBean() throws Exception {
        // Skipped, not failed, without a display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        // No module files are written: the annotation and the bean sit at the folder's root, in
        // package folders matching their declarations.
        write("org/springframework/stereotype/Component.java",
                "package org.springframework.stereotype;\n\npublic @interface Component {\n    String value() default \"\";\n}\n");
        String bean = "package com.demo.core;\n\n"
                + "@org.springframework.stereotype.Component\n"
                + "public class OrderWorker {\n"
                + "    \n"
                + "}\n";
        write("com/demo/core/OrderWorker.java", bean);
        // The host opens the folder as written, with no import step.
        PluginHost host = new PluginHost(projectDir, root);
        Editor editor = FileEditorManager.getInstance(host.getProject()).openTextEditor(new OpenFileDescriptor(
                host.getProject(), host.findFile("com/demo/core/OrderWorker.java"), bean.indexOf("    \n")), true);
        AnAction action = ActionManager.getInstance().getAction("GenerateInjectsAction");
        // Only the project and editor keys are answered; the rest get null.
        AnActionEvent event = AnActionEvent.createFromAnAction(action, null, ActionPlaces.UNKNOWN, dataId ->
                CommonDataKeys.PROJECT.is(dataId) ? host.getProject() : CommonDataKeys.EDITOR.is(dataId) ? editor : null);

        List<Window> before = Arrays.asList(Window.getWindows());
        // Performed off the test thread, so the test is free to find the dialog and press OK while
        // the action waits for it.
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() -> ActionManager.performIfEnabled(action, event));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        SwingUtilities.invokeAndWait(() -> find(dialog.getRootPane(), AbstractButton.class, "OK").doClick());
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        // the host keeps the edit in memory, in the class's PSI (its formatter leaves the field where it was put)
        String text = ReadAction.compute(() -> PsiDocumentManager.getInstance(host.getProject()).getPsiFile(editor.getDocument()).getText());
        // Reading PSI needs read access, hence ReadAction above; the expected field follows the
        // class's opening brace directly, and the whole text is the failure message.
        assertTrue(text.contains("{@javax.inject.Inject private com.telsaria.cuba.gui.executors.BackgroundWorker backgroundWorker;\n"), text);
    }
}
