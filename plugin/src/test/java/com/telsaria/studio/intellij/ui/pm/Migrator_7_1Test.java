/*
 * Drives a full platform upgrade through MigrationProcessor on a project built on disk, and checks
 * the properties file it edits. The test writes a web.xml that links to a properties file, a stub
 * Entity interface and a build script pinned to 6.10.5, then opens the folder in a PluginHost. It
 * runs migrate on a pool thread so that this thread can find and click each modal dialog in turn.
 * Window snapshots taken before each dialog let shownDialog pick out the new one, and a
 * thread-safe list records which callback fired.
 */
package com.telsaria.studio.intellij.ui.pm;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.CommonBundle;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A platform upgrade of a 6.10 project to 7.1: MigrationProcessor finds the declared 7.1 migrator, shows
 * what it will do (under a display, such as Xvfb's), and once that is accepted the migrator registers the
 * legacy login and main screens in the web module's application properties and the change goes on.
 */
@Tag("ide")
@Tag("display")
class Migrator_7_1Test {
    /**
     * JUnit gives each test a fresh temporary folder, and every relative path that is written or
     * looked up resolves under it.
     */
    @TempDir
    Path projectDir;

    /**
     * Parent of the host and its project; disposing it in tearDown releases them after each test,
     * whether it passed or failed.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Creates any missing parent folders first, so nested module paths such as
     * modules/web/src/com/demo need no setup, then writes the text as UTF-8.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The same string is passed for both version arguments; group("7.1.0") is the upgrade target
     * handed to migrate.
     */
    private static BaseProjectsGroup group(String version) {
        return new BaseProjectsGroup("platform", version, version, List.of(), List.of(), null);
    }

    @Test
    void upgradeTo71RegistersTheLegacyScreens() throws Exception {
        // Skips the test instead of failing it when there is no display, because the migration and
        // database dialogs must be shown and clicked.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        // appPropertiesConfig points to classpath:com/demo/web-app.properties, which is the file
        // written next under modules/web/src, so the migrator has to follow this link to find
        // where the screen properties go.
        write("modules/web/web/WEB-INF/web.xml", "<web-app>\n    <context-param>\n"
                + "        <param-name>appPropertiesConfig</param-name>\n"
                + "        <param-value>classpath:com/demo/web-app.properties</param-value>\n"
                + "    </context-param>\n</web-app>\n");
        write("modules/web/src/com/demo/web-app.properties", "cuba.webPort = 8080\n");
        // a CUBA project (the platform's Entity resolves) whose build script names its platform version
        write("modules/web/src/com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        // cubaVersion 6.10.5 puts the project's current platform below the 7.1 target.
        write("build.gradle", "buildscript {\n    ext.cubaVersion = '6.10.5'\n}\n\n"
                + "repositories {\n    maven {\n        url \"file:$rootDir/repo\"\n    }\n}\n\n"
                + "cuba {\n    tomcat {\n        dir = \"$project.rootDir/deploy/tomcat\"\n    }\n}\n\n"
                + "dependencies {\n    appComponent(\"com.telsaria.cuba:cuba-global:$cubaVersion\")\n}\n");
        // The module setup is written after the files above and before open, so the opened project
        // already has the web module.
        ImportedProject.write(projectDir, "global", "web");
        PluginHost host = ImportedProject.open(projectDir, root);
        Project project = host.getProject();
        // The success and failure callbacks add to this list from a thread other than the test's,
        // so a copy-on-write list is used; each entry is "success" or "failure: " followed by the
        // error.
        List<String> calls = new CopyOnWriteArrayList<>();

        // shownDialog compares against this snapshot, so the window that appears after it is taken
        // is the one returned.
        List<Window> before = List.of(Window.getWindows());
        // migrate runs on a pool thread so that this thread stays free to find and click the
        // dialog it shows.
        CompletableFuture<Void> migrated = CompletableFuture.runAsync(() -> MigrationProcessor.getInstance(project)
                .migrate(group("7.1.0"), () -> calls.add("success"), error -> calls.add("failure: " + error)));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        // This snapshot is taken while the migration dialog is still open, so the next shownDialog
        // call returns only the database update dialog.
        List<Window> shown = List.of(Window.getWindows());
        // The click runs on the event thread through invokeAndWait. The button is found by its
        // localized label, so the test follows the bundle text.
        SwingUtilities.invokeAndWait(() ->
                find(dialog.getRootPane(), AbstractButton.class, PmResourceBundle.message("processor.dialogOk")).doClick());
        // after a successful migration the database update is offered: declined here
        JDialog updateDb = shownDialog(shown);
        assertNotNull(updateDb, "no database update offered");
        // Clicks No if the dialog has that button and falls back to Cancel otherwise; either
        // choice leaves the database alone.
        SwingUtilities.invokeAndWait(() -> {
            AbstractButton no = find(updateDb.getRootPane(), AbstractButton.class, CommonBundle.getNoButtonText());
            (no != null ? no : find(updateDb.getRootPane(), AbstractButton.class, CommonBundle.getCancelButtonText())).doClick();
        });
        // Waits up to 30 seconds for migrate to return; if it takes longer, a TimeoutException
        // fails the test.
        migrated.get(30, TimeUnit.SECONDS);

        // The first recorded callback must be the success one; a failure entry would show its
        // error in the comparison.
        assertEquals("success", calls.get(0));
        // The text is read through PSI, where the host keeps the migrator's edits, rather than
        // from the file on disk.
        String text = PsiManager.getInstance(project)
                .findFile(host.findFile("modules/web/src/com/demo/web-app.properties")).getText();
        // The new entries are matched with no spaces around '=', unlike the original "cuba.webPort
        // = 8080"; the whole file is the failure message.
        assertTrue(text.contains("cuba.web.loginScreenId=loginWindow"), text);
        assertTrue(text.contains("cuba.web.mainScreenId=mainWindow"), text);
    }
}
