package com.telsaria.studio.intellij.action.cubamenu;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.awt.Component;
import java.awt.Container;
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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that edits the main data store, run by the host on a project folder with a core module, imported
 * as README's commands import it (hold /tmp/hsql9010.lock: the main store's HSQL server starts): its dialog (under a
 * display, such as Xvfb's) shows the store's database user, editable, as the core module's app properties (read for
 * each field) do not set it; a changed user, confirmed with OK, is saved (through the write action that the dialog
 * finds on ApplicationEx) to the main data source of the core module's Tomcat context and to the core module's
 * database creation task in build.gradle.
 */
@Tag("ide")
@Tag("display")
class EditMainDataStoreActionTest {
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
    void savesTheChangedStoreUserToTheTomcatContext() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        write("modules/core/web/META-INF/context.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Context>\n"
                + "    <Resource name=\"jdbc/CubaDS\" type=\"javax.sql.DataSource\" maxIdle=\"2\" maxTotal=\"20\""
                + " maxWaitMillis=\"5000\" driverClassName=\"org.hsqldb.jdbc.JDBCDriver\""
                + " username=\"sa\" password=\"\" url=\"jdbc:hsqldb:hsql://localhost:9010/demo\"/>\n</Context>\n");
        ImportedProject.write(projectDir, "global", "core");
        // the core module's database creation task
        Path script = projectDir.resolve("build.gradle");
        Files.writeString(script, Files.readString(script).replace("compile(globalModule)\n    }\n", "compile(globalModule)\n    }\n"
                + "    task createDb(dependsOn: assembleDbScripts, type: CubaDbCreation) {\n        dbms = 'hsql'\n"
                + "        host = 'localhost:9010'\n        dbName = 'demo'\n        dbUser = 'sa'\n        dbPassword = ''\n    }\n"));
        PluginHost host = ImportedProject.open(projectDir, root);
        Project project = host.getProject();

        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("cuba.editMainDataStore", null, -1));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, () -> "no dialog shown: " + performed.getNow(null));
        String[] shownUser = new String[1];
        boolean[] editable = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            JBTextField user = fieldAfter(dialog.getContentPane(), PmResourceBundle.message("ProjectPropertiesPage.dbUser"));
            shownUser[0] = user.getText();
            editable[0] = user.isEditable();
            user.setText("demo");
        });
        SwingUtilities.invokeLater(() -> find(dialog.getRootPane(), AbstractButton.class, "OK").doClick());
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        assertEquals("sa", shownUser[0]);
        assertTrue(editable[0]);
        // the host keeps the edited context in its PSI (it saves nothing)
        String written = ReadAction.compute(() ->
                PsiManager.getInstance(project).findFile(host.findFile("modules/core/web/META-INF/context.xml")).getText());
        assertTrue(written.contains("username=\"demo\""), written);
        // and to the database creation task of build.gradle (through the host's Groovy PSI)
        String build = ReadAction.compute(() ->
                PsiManager.getInstance(project).findFile(host.findFile("build.gradle")).getText());
        assertTrue(build.contains("dbUser = 'demo'"), build);
    }

    /** The text field that follows the label with the given text (or the first one in the component after it). */
    private static JBTextField fieldAfter(Container container, String label) {
        Component[] children = container.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof JBLabel && label.equals(((JBLabel) children[i]).getText()) && i + 1 < children.length) {
                return children[i + 1] instanceof JBTextField ? (JBTextField) children[i + 1]
                        : find((Container) children[i + 1], JBTextField.class, null);
            }
            if (children[i] instanceof Container) {
                JBTextField found = fieldAfter((Container) children[i], label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
