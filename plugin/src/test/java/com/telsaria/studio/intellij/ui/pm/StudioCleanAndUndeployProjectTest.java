package com.telsaria.studio.intellij.ui.pm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.project.resolve.CubaGroovyState;
import com.telsaria.studio.intellij.project.resolve.model.CubaGroovyModel;

import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The project listener of the import topic declared in plugin.xml (projectListeners) and subscribed by
 * the host: after the project's data is imported it compares the app components and platform version with
 * those stored from the previous import; on the first import nothing is stored, so nothing is cleaned and
 * the current ones are stored for the next import.
 */
@Tag("ide")
class StudioCleanAndUndeployProjectTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void storesThePlatformVersionOfTheFirstImport() throws Exception {
        ImportedProject.write(projectDir, "global");
        PluginHost host = ImportedProject.open(projectDir, root);
        // the listener goes on later on the event thread
        SwingUtilities.invokeAndWait(() -> { });

        CubaGroovyModel stored = CubaGroovyState.getInstance().createCubaGroovyModel(host.getProject());
        assertEquals(PlatformVersion.getVersion(host.getProject()), stored.getVersion());
        assertNull(stored.getAppComponents());
    }
}
