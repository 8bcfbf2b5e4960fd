/*
 * Builds a project whose core module has a separate test module, registered by editing
 * .idea/modules.xml, with one class in the main sources and one in the test sources. It then
 * creates CubaProjectViewPane directly and walks its tree model. The test finds the
 * TestsSubSection under a MiddlewareSection and collects the names of every non-folder node
 * beneath it, expecting only the test class.
 */
package com.telsaria.studio.intellij.ui.cubatree.middleware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.ImportedProject;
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

    /**
     * Writes UTF-8 text at a path relative to the project folder, creating parent folders first.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void listsTheClassesOfTheCoreTestModule() throws Exception {
        // the core module's tests, as the IDE's Gradle import leaves them beside its main sources
        write(".idea/modules/app-core_test.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n"
                + "  <component name=\"NewModuleRootManager\">\n    <content url=\"file://$MODULE_DIR$/../../modules/core/test\">\n"
                + "      <sourceFolder url=\"file://$MODULE_DIR$/../../modules/core/test\" isTestSource=\"true\" />\n"
                + "    </content>\n  </component>\n</module>\n");
        // Both classes share a package; the main class is there so that the check can show it is
        // left out.
        write("modules/core/src/com/demo/core/OrderWorker.java", "package com.demo.core;\n\npublic class OrderWorker {\n}\n");
        write("modules/core/test/com/demo/core/OrderWorkerTest.java", "package com.demo.core;\n\nclass OrderWorkerTest {\n}\n");
        // This must run before the edit below, because it writes the modules.xml that is then
        // changed.
        ImportedProject.write(projectDir, "global", "core");
        Path modules = projectDir.resolve(".idea/modules.xml");
        // Adds the test module's entry just before the closing modules tag; replace leaves the
        // file unchanged if that exact indented tag is missing.
        Files.writeString(modules, Files.readString(modules).replace("    </modules>",
                "      <module filepath=\"$PROJECT_DIR$/.idea/modules/app-core_test.iml\" />\n    </modules>"));
        PluginHost host = ImportedProject.open(projectDir, root);
        AbstractProjectViewPane pane = new CubaProjectViewPane(host.getProject());

        // createComponent builds the tree, so the model is read only after it.
        pane.createComponent();
        TreeModel model = pane.getTree().getModel();
        // Keeps the last TestsSubSection found under any MiddlewareSection, and stays null when
        // there is none, which the assertion reports.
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
        // Presentable texts hold the class name without the .java extension, so exactly one entry,
        // OrderWorkerTest, is expected.
        assertEquals(List.of("OrderWorkerTest"), files);
    }

    /** The nodes below the given one that are no folders: the files and classes the section lists. */
    private static void collectFiles(TreeModel model, Object parent, List<String> files) {
        // Recurses only into PsiDirectoryNode children, so package folders are walked through,
        // while any other node is recorded by its presentable text without descending into it.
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
