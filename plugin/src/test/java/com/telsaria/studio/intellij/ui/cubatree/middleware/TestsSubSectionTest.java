package com.telsaria.studio.intellij.ui.cubatree.middleware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.ui.cubatree.CubaProjectViewPane;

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
 * The CUBA project view pane over a project whose core module has a test module: the middleware section holds the
 * tests subsection, which lists the classes of the test module and none of the main sources.
 */
@Tag("ide")
class TestsSubSectionTest {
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

    private void module(StringBuilder modules, String name, String content, String source, boolean test) throws Exception {
        modules.append("      <module filepath=\"$PROJECT_DIR$/.idea/modules/").append(name).append(".iml\" />\n");
        String url = "file://$MODULE_DIR$/../../" + content;
        write(".idea/modules/" + name + ".iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n"
                + "  <component name=\"NewModuleRootManager\">\n    <content url=\"" + url + "\">\n"
                + (source == null ? "" : "      <sourceFolder url=\"" + url + source + "\" isTestSource=\"" + test + "\" />\n")
                + "    </content>\n  </component>\n</module>\n");
        Files.createDirectories(projectDir.resolve(content));
    }

    @Test
    void listsTheClassesOfTheCoreTestModule() throws Exception {
        StringBuilder modules = new StringBuilder();
        for (String name : new String[]{"core", "global"}) {
            module(modules, "app-" + name, "modules/" + name, null, false);
            module(modules, "app-" + name + "_main", "modules/" + name + "/src", "", false);
        }
        module(modules, "app-core_test", "modules/core/test", "", true);
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n"
                + "    <modules>\n" + modules + "    </modules>\n  </component>\n</project>\n");
        write("modules/core/src/com/demo/core/OrderWorker.java", "package com.demo.core;\n\npublic class OrderWorker {\n}\n");
        write("modules/core/test/com/demo/core/OrderWorkerTest.java", "package com.demo.core;\n\nclass OrderWorkerTest {\n}\n");
        PluginHost host = new PluginHost(projectDir, root);
        StudioProject studioProject = StudioProject.getInstance(host.getProject());
        studioProject.setArtifactGroup("com.demo");
        studioProject.setBaseProjectsGroup(new BaseProjectsGroup("cuba", "7.2.5", "7.2.5", List.of(), List.of(), null));
        AbstractProjectViewPane pane = new CubaProjectViewPane(host.getProject());

        pane.createComponent();
        TreeModel model = pane.getTree().getModel();
        Object tests = null;
        for (int i = 0; i < model.getChildCount(model.getRoot()); i++) {
            Object section = model.getChild(model.getRoot(), i);
            if (section instanceof MiddlewareSection) {
                for (int j = 0; j < model.getChildCount(section); j++) {
                    if (model.getChild(section, j) instanceof TestsSubSection) {
                        tests = model.getChild(section, j);
                    }
                }
            }
        }
        assertNotNull(tests, "no tests subsection under the middleware section");
        List<String> files = new ArrayList<>();
        collectFiles(model, tests, files);
        assertEquals(List.of("OrderWorkerTest"), files);
    }

    /** The nodes below the given one that are no folders: the files and classes the section lists. */
    private static void collectFiles(TreeModel model, Object parent, List<String> files) {
        for (int i = 0; i < model.getChildCount(parent); i++) {
            Object child = model.getChild(parent, i);
            if (child instanceof PsiDirectoryNode) {
                collectFiles(model, child, files);
            } else {
                files.add(((AbstractTreeNode<?>) child).getPresentation().getPresentableText());
            }
        }
    }
}
