/*
 * Builds a folder holding sources of the screen API and a controller that extends that screen,
 * writes the import files and opens it. It then opens the controller with the caret inside its
 * class and builds an action event by hand. The action is performed on a worker thread while the
 * test thread finds the dialog it shows. On the event thread the test selects the first leaf of
 * the event tree and clicks Finish, then waits up to 30 seconds for a true result. Last, it
 * compares the whole editor text with the controller plus the expected handler.
 */
package com.telsaria.studio.intellij.action;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.ImportedProject;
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
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that subscribes a screen controller to an event, run from the controller's editor with the
 * caret in the class of a CUBA 7 project that the host has imported: its wizard (under a display, such as Xvfb's)
 * offers the events the screen declares, and Finish with the screen's init event chosen writes a subscribed handler
 * of it into the class.
 */
@Tag("ide")
@Tag("display")
class GenerateEventHandlerActionTest {
    /**
     * JUnit gives each test a fresh instance, so this temporary folder and the root disposable
     * below belong to one test only; tearDown disposes root after it.
     */
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Writes text as UTF-8 under the project folder, making missing parent folders first; an
     * existing file is replaced.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void writesAHandlerOfTheChosenScreenEvent() throws Exception {
        // Skipped rather than failed where there is no display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        // the platform's screen API (the host has no libraries): a screen declares its init event through a listener method
        write("modules/web/src/com/telsaria/bali/events/Subscription.java", "package com.telsaria.bali.events;\n\npublic interface Subscription {\n}\n");
        write("modules/web/src/com/telsaria/cuba/gui/screen/UiController.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic @interface UiController {\n    String value() default \"\";\n}\n");
        write("modules/web/src/com/telsaria/cuba/gui/screen/Screen.java", "package com.telsaria.cuba.gui.screen;\n\n"
                + "import com.telsaria.bali.events.Subscription;\n"
                + "import java.util.function.Consumer;\n\n"
                + "public abstract class Screen {\n"
                + "    protected Subscription addInitListener(Consumer<InitEvent> listener) {\n        return null;\n    }\n\n"
                + "    public static class InitEvent extends java.util.EventObject {\n"
                + "        public InitEvent(Object source) {\n            super(source);\n        }\n    }\n}\n");
        // The blank indented line in the class body is where the caret goes and what the expected
        // text still ends with.
        String controller = "package com.demo.web;\n\n"
                + "import com.telsaria.cuba.gui.screen.Screen;\n"
                + "import com.telsaria.cuba.gui.screen.UiController;\n\n"
                + "@UiController(\"demo_Customer.browse\")\n"
                + "public class CustomerBrowse extends Screen {\n"
                + "    \n"
                + "}\n";
        write("modules/web/src/com/demo/web/CustomerBrowse.java", controller);
        // The API sources and the controller are on disk before the project is written and opened,
        // so the host finds them when it loads.
        ImportedProject.write(projectDir, "global", "web");
        PluginHost host = ImportedProject.open(projectDir, root);
        Editor editor = FileEditorManager.getInstance(host.getProject()).openTextEditor(new OpenFileDescriptor(
                host.getProject(), host.findFile("modules/web/src/com/demo/web/CustomerBrowse.java"), controller.indexOf("    \n")), true);
        AnAction action = ActionManager.getInstance().getAction("GenerateEventHandlerAction");
        // Only the project and editor keys answer; any other key, such as the PSI file, gets null.
        AnActionEvent event = AnActionEvent.createFromAnAction(action, null, ActionPlaces.UNKNOWN, dataId ->
                CommonDataKeys.PROJECT.is(dataId) ? host.getProject() : CommonDataKeys.EDITOR.is(dataId) ? editor : null);

        // Captured before the action starts, so no window the action shows is among them.
        List<Window> before = Arrays.asList(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() -> ActionManager.performIfEnabled(action, event));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        SwingUtilities.invokeAndWait(() -> {
            // the event's node: the first leaf of the wizard's tree of events
            JTree tree = find(dialog.getContentPane(), JTree.class, null);
            // Rows count only visible nodes, so a leaf under a collapsed node is not reached; if
            // no row is a leaf, nothing is selected before Finish.
            for (int row = 0; row < tree.getRowCount(); row++) {
                TreePath path = tree.getPathForRow(row);
                if (tree.getModel().isLeaf(path.getLastPathComponent())) {
                    tree.setSelectionPath(path);
                    break;
                }
            }
            find(dialog.getRootPane(), AbstractButton.class, "Finish").doClick();
        });
        // Bounded to 30 seconds so a wizard that never closes fails the test instead of hanging
        // it. The expected text below replaces the newline after "Screen {" with the handler, so
        // the class reads "Screen {@...Subscribe(...)", then the onInit method with an empty body,
        // then the original blank indented line and the closing brace.
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        // the handler's template goes into the editor's text (the host's formatter leaves it where the template put it)
        assertEquals(controller.replace("Screen {\n", "Screen {"
                        + "@com.telsaria.cuba.gui.screen.Subscribe(target = com.telsaria.cuba.gui.screen.Target.CONTROLLER)\n"
                        + "public void onInit(com.telsaria.cuba.gui.screen.Screen.InitEvent event) {\n\n}\n"),
                editor.getDocument().getText());
    }
}
