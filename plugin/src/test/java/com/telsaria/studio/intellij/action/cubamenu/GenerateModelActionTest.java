package com.telsaria.studio.intellij.action.cubamenu;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.components.JBLabel;
import com.telsaria.studio.backend.msg.DbFirstResourceBundle;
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
 * The declared action that generates the model from a database (the welcome screen's "generateModel"), run by
 * the host on a project folder with core and web modules and a PostgreSQL data store beside the main HSQL one,
 * imported as README's commands import it (hold /tmp/hsql9010.lock: the main store's HSQL server starts):
 * it opens the model generation wizard for that store, whose first page lists the store's tables; with unapplied
 * import scripts of the store, it first asks, and "show scripts" shows them in the wizard and keeps them.
 */
@Tag("ide")
@Tag("display")
class GenerateModelActionTest {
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

    /** The project of the PostgreSQL store beside the main one, opened and imported in the host. */
    private PluginHost openProject() throws Exception {
        // the core's Tomcat context and app properties name the PostgreSQL store
        write("modules/core/web/META-INF/context.xml", "<Context>\n"
                + "    <Resource name=\"jdbc/reports\" url=\"jdbc:postgresql://localhost/reports\"/>\n</Context>\n");
        write("modules/core/web/WEB-INF/web.xml", "<web-app>\n    <context-param>\n"
                + "        <param-name>appPropertiesConfig</param-name>\n"
                + "        <param-value>classpath:com/demo/app.properties</param-value>\n"
                + "    </context-param>\n</web-app>\n");
        write("modules/core/src/com/demo/app.properties", "cuba.additionalStores = reports\n"
                + "cuba.dataSourceJndiName_reports = jdbc/reports\n");
        ImportedProject.write(projectDir, "global", "core", "web");
        return ImportedProject.open(projectDir, root);
    }

    @Test
    void opensTheWizardOnTheTablesOfTheDataStore() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the wizard needs a display");
        PluginHost host = openProject();

        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("cuba.generateModel", null, -1));
        JDialog wizard = shownDialog(before);
        assertNotNull(wizard, () -> "no wizard shown: " + performed.handle((r, t) -> String.valueOf(t != null ? t : r)).join());
        try {
            assertEquals(DbFirstResourceBundle.message("GenerateModelFromDbPage.caption"), wizard.getTitle());
            assertTrue(labelled(wizard.getContentPane(), DbFirstResourceBundle.message("SelectTablesForMappingPanel.dataStores")),
                    "the tables page shows no data store");
        } finally {
            SwingUtilities.invokeAndWait(() -> find(wizard.getRootPane(), AbstractButton.class, "Cancel").doClick());
        }
        assertTrue(performed.get(30, TimeUnit.SECONDS));
    }

    @Test
    void showingTheUnappliedImportScriptsKeepsThem() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialogs need a display");
        write("modules/core/db/import/reports/10.create-db.sql", "create table REPORTS_ITEM (ID integer)^\n");
        PluginHost host = openProject();

        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("cuba.generateModel", null, -1));
        JDialog choice = shownDialog(before);
        assertNotNull(choice, () -> "no choice shown: " + performed.handle((r, t) -> String.valueOf(t != null ? t : r)).join());
        List<Window> beforeWizard = List.of(Window.getWindows());
        SwingUtilities.invokeLater(() -> find(choice.getRootPane(), AbstractButton.class,
                DbFirstResourceBundle.message("UnappliedScripts.showScripts")).doClick());
        JDialog wizard = shownDialog(beforeWizard);
        assertNotNull(wizard, "no wizard shown");
        SwingUtilities.invokeAndWait(() -> find(wizard.getRootPane(), AbstractButton.class, "Cancel").doClick());
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        assertTrue(Files.exists(projectDir.resolve("modules/core/db/import/reports/10.create-db.sql")),
                "the shown script is deleted");
    }

    /** Whether a showing label of the container has the text. */
    private static boolean labelled(Container container, String text) {
        for (Component child : container.getComponents()) {
            if (child instanceof JBLabel && text.equals(((JBLabel) child).getText()) && child.isShowing()) {
                return true;
            }
            if (child instanceof Container && labelled((Container) child, text)) {
                return true;
            }
        }
        return false;
    }
}
