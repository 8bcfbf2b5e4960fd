package com.telsaria.studio.intellij.ui.dbupdate.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database update dialog's data-store folder node, over the main data store of a project
 * folder: its panel shows the store's JDBC URL in a read-only field.
 */
@Tag("ide")
class DataStoreFolderNodeTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void showsTheJdbcUrlOfTheMainDataStore() throws Exception {
        // the IDE's home, where the backend keeps its application data (the host sets up no IDE install)
        Path home = Files.createDirectories(projectDir.resolve(".ide-home"));
        System.setProperty("idea.home.path", home.toString());
        Files.write(projectDir.resolve("settings.gradle"), "rootProject.name = 'demo'\n".getBytes(StandardCharsets.UTF_8));
        Project project = new PluginHost(projectDir, root).getProject();
        RdbmsStore store = StudioProject.getInstance(project).getMainDataStore();

        FolderNode node = new FolderNode(store, project, "Main data store");
        JComponent panel = node.getComponent();

        assertEquals("Main data store", node.getCaption());
        assertEquals(2, panel.getComponentCount());
        assertEquals("JDBC URL:", ((JBLabel) panel.getComponent(0)).getText());
        JBTextField url = (JBTextField) panel.getComponent(1);
        assertEquals(store.getDbProperties().getUrl(), url.getText());
        assertFalse(url.isEditable());
    }
}
