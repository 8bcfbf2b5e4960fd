/*
 * Tests the database drivers settings page against application-wide state. It creates an empty
 * file named like the proprietary driver's jar in the manager's lib folder so the page treats the
 * driver as installed. It then drives the page through createComponent, reset, a click on Remove,
 * and apply. The config state and the lib folder outlive a test, so tearDown removes the queued
 * entry and the created file. Both tests are skipped when a file already sits at that path, so an
 * existing jar is never touched or deleted.
 */
package com.telsaria.studio.intellij.ui.settings.dbdrivers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.dbdrivers.DbDriversManager;
import com.telsaria.studio.backend.dbdrivers.ProprietaryDriverInfo;
import com.telsaria.studio.backend.msg.DbDriversBundle;
import com.telsaria.studio.host.PluginHost;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database drivers page (an applicationConfigurable of plugin.xml): removing an installed proprietary driver
 * is only queued while the page is open; apply queues its jar for removal at the next start and asks for a restart.
 */
@Tag("ide")
class DbDriversConfigurationTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();
    /**
     * Set only after this test has created the file, so tearDown deletes only a file the test
     * made.
     */
    private Path jar;

    @AfterEach
    void tearDown() throws Exception {
        // The config state is shared by the whole application, so a queued entry would otherwise
        // carry over into later tests; removal does nothing when the entry is absent.
        PluginApplicationConfigState.getInstance().proprietaryDriversToRemove.remove(ProprietaryDriverInfo.ORACLE);
        if (jar != null) {
            Files.deleteIfExists(jar);
        }
        Disposer.dispose(root);
    }

    @Test
    void removingAnInstalledDriverIsQueuedAndAppliedForTheNextStart() throws Exception {
        // The host is created for its side effect of starting the platform, and its reference is
        // not needed.
        new PluginHost(projectDir, root);
        // the manager, which puts the studio lib's jars on its class path, starts before the driver is added
        DbDriversManager manager = DbDriversManager.getInstance();
        Path oracleJar = DbDriversManager.libFolderPath.resolve(ProprietaryDriverInfo.ORACLE.getJarName());
        assumeFalse(Files.exists(oracleJar), "an Oracle driver is installed in the studio lib");
        Files.createDirectories(oracleJar.getParent());
        // An empty file at the jar's path is enough for the page to offer Remove instead of Add,
        // as the visibility checks below confirm.
        jar = Files.createFile(oracleJar);
        PluginApplicationConfigState config = PluginApplicationConfigState.getInstance();

        DbDriversConfiguration page = new DbDriversConfiguration();
        JComponent panel = page.createComponent();
        page.reset();
        // Buttons are found by the exact text the bundle gives, so the lookup follows the bundle's
        // current wording.
        JButton remove = find(panel, DbDriversBundle.message("DriversConfigurationDialog.removeOracleDriver"));
        assertNotNull(remove);
        assertTrue(remove.isVisible());
        assertFalse(find(panel, DbDriversBundle.message("DriversConfigurationDialog.addOracleDriver")).isVisible());

        remove.doClick();
        assertTrue(page.isModified());
        // Clicking Remove only marks the page modified; the shared config is unchanged until
        // apply.
        assertFalse(config.proprietaryDriversToRemove.contains(ProprietaryDriverInfo.ORACLE));

        page.apply();
        assertTrue(config.proprietaryDriversToRemove.contains(ProprietaryDriverInfo.ORACLE));
        // Applying a removal also sets the manager's restart flag, because the jar is removed only
        // at the next start.
        assertTrue(manager.isRestartRequired());
    }

    /** A second apply (Apply, then OK) runs nothing that the first apply already ran. */
    @Test
    void applyRunsAQueuedRemovalOnlyOnce() throws Exception {
        new PluginHost(projectDir, root);
        DbDriversManager.getInstance(); // starts before the driver is added
        Path oracleJar = DbDriversManager.libFolderPath.resolve(ProprietaryDriverInfo.ORACLE.getJarName());
        assumeFalse(Files.exists(oracleJar), "an Oracle driver is installed in the studio lib");
        Files.createDirectories(oracleJar.getParent());
        jar = Files.createFile(oracleJar);
        PluginApplicationConfigState config = PluginApplicationConfigState.getInstance();

        DbDriversConfiguration page = new DbDriversConfiguration();
        JComponent panel = page.createComponent();
        page.reset();
        find(panel, DbDriversBundle.message("DriversConfigurationDialog.removeOracleDriver")).doClick();
        page.apply();
        // After the first apply the page reports no pending change.
        assertFalse(page.isModified());
        // Removing the entry by hand makes the second apply observable: if it ran the removal
        // again, the entry would reappear.
        config.proprietaryDriversToRemove.remove(ProprietaryDriverInfo.ORACLE);

        page.apply();
        assertFalse(config.proprietaryDriversToRemove.contains(ProprietaryDriverInfo.ORACLE));
    }

    /**
     * Depth-first search in component order for a JButton whose text equals the given text
     * exactly; it returns null when none matches.
     */
    private static JButton find(Container container, String text) {
        for (Component child : container.getComponents()) {
            if (child instanceof JButton && text.equals(((JButton) child).getText())) {
                return (JButton) child;
            }
            if (child instanceof Container) {
                JButton found = find((Container) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
