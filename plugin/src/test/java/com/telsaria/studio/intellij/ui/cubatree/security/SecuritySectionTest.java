/*
 * Writes a project folder with a global module holding the role base class and the Role
 * annotation, and a core module holding one role class and one plain class. It registers both
 * modules, opens the project through the plugin host and builds the CUBA project view pane. The
 * test then walks the pane's tree model to find the SecuritySection among the root's children. It
 * gathers the presentable text of every non-folder node below that section, recursing through
 * PsiDirectoryNode folders, and expects SalesRole alone.
 */
package com.telsaria.studio.intellij.ui.cubatree.security;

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
 * The CUBA project view pane over a project folder of a 7.2 platform with a core module: its tree holds the security
 * section, which lists the role classes of the core module and none of its other files.
 */
@Tag("ide")
class SecuritySectionTest {
    /**
     * JUnit gives each test a fresh temporary folder, so files written here never reach another
     * test.
     */
    @TempDir
    Path projectDir;

    /**
     * Parent disposable handed to the opened host; disposing it after the test releases what was
     * registered on it.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Writes UTF-8 text at a path relative to the project folder, creating missing parent folders
     * first, so a deep source path such as modules/core/src/com/demo/core/role/SalesRole.java
     * takes one call.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void listsTheRolesOfTheCoreModule() throws Exception {
        // The role base class and the Role annotation sit in the global module, so the core role
        // class can resolve its import and its superclass.
        write("modules/global/src/com/telsaria/cuba/security/app/role/AnnotatedRoleDefinition.java",
                "package com.telsaria.cuba.security.app.role;\n\npublic class AnnotatedRoleDefinition {\n}\n");
        write("modules/global/src/com/telsaria/cuba/security/app/role/annotation/Role.java",
                "package com.telsaria.cuba.security.app.role.annotation;\n\npublic @interface Role {\n    String name();\n}\n");
        // SalesRole carries @Role and extends AnnotatedRoleDefinition; it is the one class the
        // section must list.
        write("modules/core/src/com/demo/core/role/SalesRole.java", "package com.demo.core.role;\n\n"
                + "import com.telsaria.cuba.security.app.role.AnnotatedRoleDefinition;\n"
                + "import com.telsaria.cuba.security.app.role.annotation.Role;\n\n"
                + "@Role(name = \"Sales\")\npublic class SalesRole extends AnnotatedRoleDefinition {\n}\n");
        // A plain class in the same core module with no annotation or role superclass; the final
        // assertion fails if the section lists it too.
        write("modules/core/src/com/demo/core/OrderWorker.java", "package com.demo.core;\n\npublic class OrderWorker {\n}\n");
        // The global and core modules are declared before the host opens the folder.
        ImportedProject.write(projectDir, "global", "core");
        PluginHost host = ImportedProject.open(projectDir, root);
        // the pane as the IDE creates the one plugin.xml declares (projectViewPane), with the project
        AbstractProjectViewPane pane = new CubaProjectViewPane(host.getProject());

        // The tree and its model are read only after createComponent has built the pane's
        // component.
        pane.createComponent();
        TreeModel model = pane.getTree().getModel();
        Object security = null;
        // Only the root's direct children are scanned; if no child is a SecuritySection, security
        // stays null and the next assertion fails.
        for (int i = 0; i < model.getChildCount(model.getRoot()); i++) {
            if (model.getChild(model.getRoot(), i) instanceof SecuritySection) {
                security = model.getChild(model.getRoot(), i);
            }
        }
        assertNotNull(security, "no security section");
        List<String> files = new ArrayList<>();
        // The recursion flattens package folders, so SalesRole under com/demo/core/role comes back
        // as the bare name SalesRole.
        collectFiles(model, security, files);
        assertEquals(List.of("SalesRole"), files);
    }

    /** The nodes below the given one that are no folders: the files and classes the section lists. */
    private static void collectFiles(TreeModel model, Object parent, List<String> files) {
        for (int i = 0; i < model.getChildCount(parent); i++) {
            Object child = model.getChild(parent, i);
            if (child instanceof PsiDirectoryNode) {
                collectFiles(model, child, files);
            } else {
                // Every non-folder child is cast to AbstractTreeNode, so a node of any other type
                // ends the test with a ClassCastException.
                files.add(((AbstractTreeNode<?>) child).getPresentation().getPresentableText());
            }
        }
    }
}
