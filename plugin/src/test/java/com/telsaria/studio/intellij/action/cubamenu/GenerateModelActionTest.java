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
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.datastore.DataStoreProviderId;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.msg.DbFirstResourceBundle;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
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
 * the host on a project folder with core and web modules and a PostgreSQL data store beside the main HSQL one:
 * it opens the model generation wizard for that store, whose first page lists the store's tables.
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

    @Test
    void opensTheWizardOnTheTablesOfTheDataStore() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the wizard needs a display");
        StringBuilder modules = new StringBuilder();
        for (String name : new String[]{"core", "web"}) {
            modules.append("      <module filepath=\"$PROJECT_DIR$/.idea/modules/app-").append(name).append(".iml\" />\n");
            write(".idea/modules/app-" + name + ".iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n"
                    + "  <component name=\"NewModuleRootManager\">\n    <content url=\"file://$MODULE_DIR$/../../modules/"
                    + name + "\" />\n  </component>\n</module>\n");
            Files.createDirectories(projectDir.resolve("modules/" + name));
        }
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n"
                + "    <modules>\n" + modules + "    </modules>\n  </component>\n</project>\n");
        PluginHost host = new PluginHost(projectDir, root);
        StudioProject studioProject = StudioProject.getInstance(host.getProject());
        studioProject.setArtifactGroup("com.demo");
        studioProject.setBaseProjectsGroup(new BaseProjectsGroup("cuba", PlatformVersion.LAST_KNOWN_VERSION,
                PlatformVersion.LAST_KNOWN_VERSION, List.of(), List.of(), null));
        RdbmsStore reports = new RdbmsStore("reports", studioProject, DataStoreProviderId.Application.INSTANCE);
        reports.setDbProperties(DbProperties.create("jdbc:postgresql://localhost/reports", DbType.POSTGRES));
        studioProject.getDataStores().add(reports);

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
