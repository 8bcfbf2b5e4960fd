/*
 * Opens the example project with a Spring component written over one of its sources, then runs the
 * backend event handler action on a worker thread. Meanwhile the test thread waits for the wizard,
 * picks the lifecycle event, moves on and finishes it on the event thread. Two things are checked:
 * the action's result and the bean's text afterwards. The later wait inside the worker keeps that
 * result from arriving before the wizard has run.
 */
package com.telsaria.studio.intellij.action;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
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
 * The declared action that subscribes a Spring bean of the example project to a backend event, run as README's action
 * command runs it, with the bean's file and the caret in its class: the wizard that it shows later on the event thread
 * (under a display, such as Xvfb's) writes the chosen lifecycle event's listener before the command ends.
 */
@Tag("ide")
@Tag("display")
class GenerateBackendEventHandlerActionTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void writesAListenerOfTheChosenLifecycleEvent() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        String bean = "modules/core/src/com/demo/core/CustomerWorker.java";
        // The caret offset is the start of the blank, indented line in the class body: 23 + 1 + 42
        // + 30 characters precede it, so text.indexOf gives 96.
        String text = "package com.demo.core;\n\n@org.springframework.stereotype.Component\npublic class CustomerWorker {\n    \n}\n";
        PluginHost host = ExampleEditorActionsTest.openExample(projectDir, root, bean, text);

        List<Window> before = Arrays.asList(Window.getWindows());
        // The action and the later wait run off the test thread, so the test can find and drive
        // the dialog meanwhile; supplyAsync's lambda cannot throw the checked
        // InterruptedException, hence the wrap.
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() -> {
            boolean done = host.runAction("GenerateBackendEventHandlerAction", bean, text.indexOf("    \n"));
            try {
                host.awaitLater();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return done;
        });
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        SwingUtilities.invokeAndWait(() -> {
            find(dialog.getRootPane(), AbstractButton.class, "Application Lifecycle Event").doClick();
            find(dialog.getRootPane(), AbstractButton.class, "Next").doClick();
        });
        // Finish is looked up in its own event-thread task, so whatever the Next click queued has
        // run first.
        SwingUtilities.invokeAndWait(() -> find(dialog.getRootPane(), AbstractButton.class, "Finish").doClick());
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        String written = ExampleEditorActionsTest.editorText(host);
        assertTrue(written.contains("@org.springframework.context.event.EventListener public void onApplicationContextInitialized("
                + "com.telsaria.cuba.core.sys.events.AppContextInitializedEvent event) {\n"), written);
    }
}
