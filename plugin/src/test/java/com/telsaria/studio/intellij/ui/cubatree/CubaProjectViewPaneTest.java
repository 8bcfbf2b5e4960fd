package com.telsaria.studio.intellij.ui.cubatree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.ui.cubatree.project.BuildScriptSection;
import com.telsaria.studio.intellij.ui.cubatree.project.ProjectSection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CUBA project view pane that plugin.xml declares, created as the IDE creates it, over a project folder: its tree's Project
 * section holds the build scripts section, which lists the folder's Gradle files; once the project is imported as a CUBA
 * project (as README's commands import it), the host's toolwindow job shows the pane in the Project tool window with its tree's sections.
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

    /** A project of the global module, with a file beside its Gradle files, imported as README's commands import it. */
    private PluginHost open() throws Exception {
        System.setProperty("idea.home.path", Files.createDirectories(projectDir.resolve(".ide-home")).toString());
        Files.writeString(projectDir.resolve("README.txt"), "demo\n");
        ImportedProject.write(projectDir, "global");
        return ImportedProject.open(projectDir, root);
    }

    @Test
    void buildScriptsSectionListsTheGradleFiles() throws Exception {
        PluginHost host = open();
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

    @Test
    void projectToolWindowShowsTheCubaPaneOnceTheProjectIsImportedAsCuba() throws Exception {
        // on the import's event the project component CubaProjectViewPaneInitializer adds the declared pane
        PluginHost host = open();

        // the Project tool window holds the pane, whose tree shows the CUBA sections
        List<String> lines = host.showToolWindow("Project");
        assertEquals("CUBA", lines.get(0));
        List<String> nodes = lines.stream().map(String::trim).collect(Collectors.toList());
        assertTrue(nodes.contains(CubaTreeBundle.message("Project.name")), String.join("\n", lines));
        assertTrue(nodes.contains(CubaTreeBundle.message("Middleware.name")), String.join("\n", lines));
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
