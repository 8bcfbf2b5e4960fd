/*
 * Checks the enumeration action from start to end against a real project: the test writes and
 * opens a project, starts the action on a pool thread, and waits for the new dialog. It then fills
 * in the name and presses OK on the Swing event thread, and waits up to 30 seconds for the
 * action's result. The created class is then looked up through the project's PSI. Each step
 * depends on the one before it, and the project lives in a temporary folder that is released after
 * the test.
 */
package com.telsaria.studio.intellij.action.creation.enumeration;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that creates an enumeration, run by the host on a project folder with a global module, imported
 * as README's commands import it: its dialog shows (under a display, such as Xvfb's), the name typed into it is
 * accepted with OK, and the enumeration of that name is created in the module's sources.
 */
@Tag("ide")
@Tag("display")
class CreateEnumerationActionTest {
    /**
     * JUnit gives each test a fresh empty folder here and deletes it afterwards, so every test
     * imports its own project.
     */
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Disposing root releases whatever ImportedProject.open tied to it, so one test's project
        // does not outlive that test.
        Disposer.dispose(root);
    }

    @Test
    void createsTheEnumerationNamedInItsDialog() throws Exception {
        // The test is skipped rather than failed without a display, since Swing cannot show the
        // dialog then.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        // The package folder must exist before the import so the host can resolve the path passed
        // to runAction.
        Files.createDirectories(projectDir.resolve("modules/global/src/com/demo/entity"));
        ImportedProject.write(projectDir, "global", "web");
        PluginHost host = ImportedProject.open(projectDir, root);

        // This snapshot of the already open windows is the baseline shownDialog uses to pick out
        // the dialog the action opens.
        List<Window> before = List.of(Window.getWindows());
        // runAction is called on a pool thread, so this thread stays free to find and drive the
        // dialog while the action has not returned.
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("CreateEnumerationAction", "modules/global/src/com/demo/entity", -1));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        // Swing components are touched only on the event thread, and invokeAndWait makes this
        // thread wait until both steps are done.
        SwingUtilities.invokeAndWait(() -> {
            find(dialog.getContentPane(), JTextComponent.class, null).setText("OrderStatus");
            find(dialog.getRootPane(), AbstractButton.class, "OK").doClick();
        });
        // get throws a TimeoutException if the action has not returned within 30 seconds, which
        // fails the test instead of hanging it.
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        PsiClass created = ReadAction.compute(() -> JavaPsiFacade.getInstance(host.getProject())
                .findClass("com.demo.entity.OrderStatus", GlobalSearchScope.allScope(host.getProject())));
        assertNotNull(created);
        assertTrue(created.isEnum());
        // The path check proves the file was written in the selected package folder, named after
        // the typed name plus .java.
        assertEquals(projectDir.resolve("modules/global/src/com/demo/entity/OrderStatus.java").toString(),
                created.getContainingFile().getVirtualFile().getPath());
    }
}
