package com.telsaria.studio.backend.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.host.PluginHost;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in's project settings component PluginProjectConfig, created by the host example from
 * plugin.xml: it answers getInstance with the project's one state, and a project import without an
 * old settings file leaves the settings at their defaults.
 */
@Tag("ide")
class PluginProjectConfigTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();
    private Project project;

    @BeforeEach
    void openProject() throws Exception {
        project = new PluginHost(projectDir, root).getProject();
    }

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void importWithoutOldSettingsKeepsTheDefaults() {
        PluginProjectConfig config = PluginProjectConfig.getInstance(project);
        assertSame(config, PluginProjectConfig.getInstance(project));

        project.getMessageBus().syncPublisher(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC).projectImported();

        ProjectState state = config.getState();
        assertEquals(ProjectState.DEFAULT_SCRIPT_NAME_FORMAT, state.scriptNameFormat);
        assertEquals(ProjectState.AccessModifier.PROTECTED, state.accessModifier);
        assertTrue(state.isHotDeploy);
        assertTrue(state.isOneToOneIndex);
    }
}
