/*
 * Writes a core module whose web.xml points to app.properties declaring hsql, plus one existing
 * init script, then imports and opens the project through ImportedProject. The action runs off the
 * test thread so the test thread stays free to find the dialog it shows. The dialog is then driven
 * on the event thread: its proposed name is read and OK is clicked. Only then does the action's
 * result and the created file get checked.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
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
 * The declared action that creates a database init script, run by the host with the core module's init scripts
 * folder of the main data store selected: its dialog shows (under a display, such as Xvfb's) and proposes the next
 * init script after the existing one; accepted with OK, that script is created empty in the folder.
 */
@Tag("ide")
@Tag("display")
class CreateDbInitScriptActionTest {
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
    void createsTheNextInitScriptInTheSelectedFolder() throws Exception {
        // Assumption, not assertion: the test is skipped on headless machines.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        // appPropertiesConfig names a classpath resource, which resolves to the core module's src
        // folder.
        write("modules/core/web/WEB-INF/web.xml", "<web-app>\n    <context-param>\n"
                + "        <param-name>appPropertiesConfig</param-name>\n"
                + "        <param-value>classpath:com/demo/app.properties</param-value>\n"
                + "    </context-param>\n</web-app>\n");
        // hsql as the DBMS type selects the db/init/hsql folder of the main store.
        write("modules/core/src/com/demo/app.properties", "cuba.dbmsType = hsql\n");
        // With script 10 present, the expected proposal is 20, one step of ten further.
        write("modules/core/db/init/hsql/10.create-db.sql", "create table DEMO_CUSTOMER (ID varchar(36));\n");
        ImportedProject.write(projectDir, "core");
        PluginHost host = ImportedProject.open(projectDir, root);

        // Snapshot of the windows already open, so shownDialog can tell which dialog is new.
        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("CreateDbInitScriptAction", "modules/core/db/init/hsql", -1));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        String[] proposed = new String[1];
        // Swing components are touched only on the event thread. invokeAndWait blocks until the
        // click, and the one-element array carries the text out of the lambda.
        SwingUtilities.invokeAndWait(() -> {
            proposed[0] = find(dialog.getContentPane(), JTextComponent.class, null).getText();
            find(dialog.getRootPane(), AbstractButton.class, "OK").doClick();
        });
        // The action reports true once OK has been accepted; the 30-second limit stops a hang.
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        assertEquals("20.create-db.sql", proposed[0]);
        Path script = projectDir.resolve("modules/core/db/init/hsql/20.create-db.sql");
        assertTrue(Files.exists(script), "no script " + script);
        // The new init script holds a single newline, unlike the empty update script.
        assertEquals("\n", Files.readString(script));
    }
}
