package com.telsaria.studio.intellij.ui.cubatree;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.ui.cubatree.project.BuildScriptSection;
import com.telsaria.studio.intellij.ui.cubatree.project.ProjectSection;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CUBA project view pane that plugin.xml declares, created as the IDE creates it, over a project folder: its tree's Project
 * section holds the build scripts section, which lists the folder's Gradle files.
 */
@Tag("ide")
class CubaProjectViewPaneTest {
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
    void buildScriptsSectionListsTheGradleFiles() throws Exception {
        Path home = Files.createDirectories(projectDir.resolve(".ide-home"));
        System.setProperty("idea.home.path", home.toString());
        // one IDE module whose content root is the folder
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        write("settings.gradle", "rootProject.name = 'demo'\n");
        write("build.gradle", "apply plugin: 'java'\n");
        write("README.txt", "demo\n");
        PluginHost host = new PluginHost(projectDir, root);
        // the pane as the IDE creates the one plugin.xml declares (projectViewPane), with the project
        AbstractProjectViewPane pane = new CubaProjectViewPane(host.getProject());

        pane.createComponent();
        TreeModel model = pane.getTree().getModel();
        Object projectSection = child(model, model.getRoot(), ProjectSection.class);
        Object buildScripts = child(model, projectSection, BuildScriptSection.class);

        List<String> files = new ArrayList<>();
        for (int i = 0; i < model.getChildCount(buildScripts); i++) {
            files.add(name(model.getChild(buildScripts, i)));
        }
        files.sort(null);
        assertEquals(List.of("build.gradle", "settings.gradle"), files);
    }

    private static Object child(TreeModel model, Object parent, Class<?> section) {
        for (int i = 0; i < model.getChildCount(parent); i++) {
            if (section.isInstance(model.getChild(parent, i))) {
                return model.getChild(parent, i);
            }
        }
        throw new AssertionError("no " + section.getSimpleName() + " under " + parent);
    }

    private static String name(Object node) {
        return ((AbstractTreeNode<?>) node).getPresentation().getPresentableText();
    }
}
