package com.telsaria.studio.host;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.findWhere;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.intellij.ui.entity.SGroupEntityCombo;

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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Creation actions run by the host on a copy of the example project, as README's action command runs them (a file
 * or folder selected, or a node of the CUBA project view), each confirmed in its dialog (under a display, such as
 * Xvfb's): they write into the example what its platform library and files let them.
 */
@Tag("ide")
@Tag("display")
class ExampleProjectActionsTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    private PluginHost host;

    @BeforeEach
    void copyExample() throws Exception {
        System.setProperty("idea.home.path", Files.createDirectories(projectDir.resolve(".ide-home")).toString());
        ImportedProject.copyExample(projectDir);
    }

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private String read(String path) throws Exception {
        return Files.readString(projectDir.resolve(path));
    }

    /** Runs the action with the path selected and presses the buttons of the dialogs it shows, in turn. */
    private void run(String action, String path, String... buttons) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialogs need a display");
        host = ImportedProject.open(projectDir, root);
        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() -> host.runAction(action, path, -1));
        for (String button : buttons) {
            JDialog dialog = shownDialog(before);
            assertNotNull(dialog, "no dialog for " + button + (performed.isDone() ? ", ended: " + performed.handle((r, e) -> { e.printStackTrace(); return r + " " + e; }).join() : ""));
            if (button.equals("Finish")) {
                // the wizard's entity: the project's one, found in the core module's scope, which holds the global module
                SGroupEntityCombo<?> entities = findWhere(dialog.getRootPane(), SGroupEntityCombo.class, combo -> true);
                SwingUtilities.invokeAndWait(() -> entities.setSelectedIndex(entities.getItemCount() - 1));
            }
            SwingUtilities.invokeAndWait(() -> find(dialog.getRootPane(), AbstractButton.class, button).doClick());
            Thread.sleep(500);
        }
        assertTrue(performed.get(30, TimeUnit.SECONDS));
    }

    @Test
    void createsTheListenerOfTheCustomerWhoseStandardEntityHasAUuid() throws Exception {
        run("CreateEntityListenerAction", "modules/global/src/com/demo/entity/Customer.java", "OK");
        assertTrue(read("modules/core/src/com/demo/listener/CustomerChangedListener.java").contains("EntityChangedEvent<Customer, UUID>"));
    }

    @Test
    void theBackendEventWizardOfTheMiddlewareNodeOffersTheGlobalModulesEntity() throws Exception {
        run("GenerateBackendEventListenerAction", "node:Middleware name", "Next", "Finish");
        assertTrue(Files.exists(projectDir.resolve("modules/core/src/com/demo/listener/CustomerChangedListener.java")));
    }

    @Test
    void theRoleClassHasOneRoleAnnotation() throws Exception {
        run("RoleCreateAction", "modules/core/src/com/demo", "OK");
        String role = read("modules/core/src/com/demo/core/role/NewRole.java");
        assertEquals(role.indexOf("Role(name"), role.lastIndexOf("Role(name"), role);
    }

    @Test
    void theViewNodeOfTheEntityDeletesItsView() throws Exception {
        run("deleteView", "node:Data model name/com/demo/entity/Customer/customer-view", "Yes");
        // the host saves the changed document as it closes the project
        Disposer.dispose(root);
        assertFalse(read("modules/global/src/com/demo/views.xml").contains("customer-view"));
    }

    @Test
    void theLogsNodeOfTheProjectWritesTheLogbackConfig() throws Exception {
        run("GenerateLogbackConfigAction", "node:Project name/Logs name");
        assertTrue(Files.exists(projectDir.resolve("etc/logback.xml")));
    }
}
