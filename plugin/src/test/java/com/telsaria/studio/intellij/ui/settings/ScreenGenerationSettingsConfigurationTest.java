/*
 * Drives the screen generation settings page through the order the settings dialog uses:
 * createComponent, reset to load the state, edits to the width field, then isModified and apply.
 * The test holds the same ProjectState instance that the page writes, so an applied value shows
 * without reloading. After "300px" is applied, a second edit to "05" must make apply throw
 * ConfigurationException and leave the stored width at "300px".
 */
package com.telsaria.studio.intellij.ui.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.components.JBTextField;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.host.PluginHost;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;

import javax.swing.JComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The screen generation settings page (a projectConfigurable of plugin.xml): reset shows the
 * project state's column width, apply writes an edited width back, and an invalid width is refused
 * with the state left as it was.
 */
@Tag("ide")
class ScreenGenerationSettingsConfigurationTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();
    private Project project;

    @BeforeEach
    void openProject() throws Exception {
        // Each test gets a fresh host, and its project is released when root is disposed.
        project = new PluginHost(projectDir, root).getProject();
    }

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void appliesTheFieldGroupWidthToTheProjectState() throws Exception {
        // The state is fetched before the page exists, and the assertions rely on apply changing
        // this same instance rather than replacing it.
        ProjectState state = PluginProjectConfig.getInstance(project).getState();
        ScreenGenerationSettingsConfiguration page = new ScreenGenerationSettingsConfiguration(project);
        JComponent panel = page.createComponent();
        // reset comes after createComponent because it fills the fields that createComponent
        // built.
        page.reset();

        // The first JBTextField found depth-first is taken as the width field.
        JBTextField widthField = findTextField(panel);
        assertEquals(state.defaultFieldGroupColumnWidth, widthField.getText());

        widthField.setText("300px");
        assertTrue(page.isModified());
        page.apply();
        assertEquals("300px", state.defaultFieldGroupColumnWidth);

        widthField.setText("05");
        // The assertion after the refused apply shows that the rejected text never reached the
        // state.
        assertThrows(ConfigurationException.class, page::apply);
        assertEquals("300px", state.defaultFieldGroupColumnWidth);
    }

    /**
     * Searches depth-first in component order: each child is checked before its own children, and
     * those before the next sibling. It returns the first JBTextField, or null when there is none,
     * and a JBTextField is returned without searching inside it.
     */
    private static JBTextField findTextField(Container container) {
        for (Component child : container.getComponents()) {
            if (child instanceof JBTextField) {
                return (JBTextField) child;
            }
            if (child instanceof Container) {
                JBTextField found = findTextField((Container) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
