package com.telsaria.studio.intellij.ui.cubatree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.ui.cubatree.project.BuildScriptSection;
import com.telsaria.studio.intellij.ui.cubatree.project.ProjectSection;

import java.nio.charset.StandardCharsets;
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
 * project, the host's toolwindow job shows the pane in the Project tool window with its tree's sections.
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

    /** A folder of one IDE module, whose content root is the folder, with its Gradle files. */
    private void writeProject() throws Exception {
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
    }

    @Test
    void buildScriptsSectionListsTheGradleFiles() throws Exception {
        writeProject();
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

    @Test
    void projectToolWindowShowsTheCubaPaneOnceTheProjectIsParsedAsCuba() throws Exception {
        writeProject();
        PluginHost host = new PluginHost(projectDir, root);
        Project project = host.getProject();
        // the project's data as the Gradle import leaves it for a CUBA project, then the import's event, on
        // which the project component CubaProjectViewPaneInitializer adds the declared pane (later, on the
        // event thread)
        StudioProject studioProject = StudioProject.getInstance(project);
        studioProject.setArtifactGroup("com.demo");
        studioProject.setBaseProjectsGroup(new BaseProjectsGroup("cuba", PlatformVersion.LAST_KNOWN_VERSION,
                PlatformVersion.LAST_KNOWN_VERSION, List.of(), List.of(), null));
        project.getMessageBus().syncPublisher(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC).projectImported();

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
