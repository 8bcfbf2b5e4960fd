package com.telsaria.studio.intellij.action.cubamenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.ide.projectView.ProjectView;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindowManager;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that shows the plug-in's view of an imported project in the IDE's Project tool window, which
 * it finds by that window's fixed ID.
 */
@Tag("ide")
class CubaViewPaneActionTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void showsTheProjectWindowOnThePluginView() throws Exception {
        ImportedProject.write(projectDir, "global");
        PluginHost host = ImportedProject.open(projectDir, root);
        // the pane that the import adds on the event thread is there
        host.showToolWindow("Project");
        assertTrue(host.runAction(CubaViewPaneAction.ID, null, -1));
        assertTrue(ToolWindowManager.getInstance(host.getProject()).getToolWindow("Project").isVisible());
        assertEquals("cubaProjectView", ProjectView.getInstance(host.getProject()).getCurrentViewId());
    }
}
