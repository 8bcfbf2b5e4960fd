package com.telsaria.studio.intellij.action.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.diagnostic.DebugLogManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that toggles the studio's debug log, run by the host twice on a project folder: the
 * first run saves the studio's category at DEBUG, the second removes it again.
 */
@Tag("ide")
class ToggleLogDebugLevelActionTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void savesAndThenRemovesTheStudioDebugCategory() throws Exception {
        ImportedProject.write(projectDir, "global");
        PluginHost host = ImportedProject.open(projectDir, root);
        DebugLogManager manager = new DebugLogManager();
        manager.saveCategories(List.of());

        assertTrue(host.runAction("ToggleLogDebugLevelAction", null, -1));
        assertEquals(List.of(new DebugLogManager.Category(ToggleLogDebugLevelAction.STUDIO_CATEGORY,
                DebugLogManager.DebugLogLevel.DEBUG)), manager.getSavedCategories());

        assertTrue(host.runAction("ToggleLogDebugLevelAction", null, -1));
        assertEquals(List.of(), manager.getSavedCategories());
    }
}
