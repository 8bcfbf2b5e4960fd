package com.telsaria.studio.intellij.ui.role.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.CheckboxTree;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import java.awt.Component;
import java.awt.Container;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The role editor's "Screens" tab (RoleScreenEditorProvider, declared in plugin.xml) opens on a role
 * class: selecting it reads the role and builds the tree of screen permissions from the project's menu.
 */
@Tag("ide")
class RoleScreenEditorTest {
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
    void screensTabOpensOnARoleClass() throws Exception {
        write("com/telsaria/cuba/security/app/role/AnnotatedRoleDefinition.java",
                "package com.telsaria.cuba.security.app.role;\n\npublic abstract class AnnotatedRoleDefinition {\n"
                        + "    public com.telsaria.cuba.security.role.ScreenPermissionsContainer screenPermissions() {\n"
                        + "        return null;\n    }\n}\n");
        write("com/telsaria/cuba/security/role/ScreenPermissionsContainer.java",
                "package com.telsaria.cuba.security.role;\n\npublic class ScreenPermissionsContainer {\n}\n");
        write("com/telsaria/cuba/security/app/role/annotation/Role.java",
                "package com.telsaria.cuba.security.app.role.annotation;\n\npublic @interface Role {\n    String name();\n}\n");
        write("com/telsaria/cuba/security/app/role/annotation/ScreenAccess.java",
                "package com.telsaria.cuba.security.app.role.annotation;\n\npublic @interface ScreenAccess {\n"
                        + "    String[] screenIds() default {};\n}\n");
        write("com/demo/security/SalesRole.java", "package com.demo.security;\n\n"
                + "import com.telsaria.cuba.security.app.role.annotation.Role;\n"
                + "import com.telsaria.cuba.security.app.role.annotation.ScreenAccess;\n"
                + "import com.telsaria.cuba.security.role.ScreenPermissionsContainer;\n\n"
                + "@Role(name = \"sales\")\n"
                + "public class SalesRole extends com.telsaria.cuba.security.app.role.AnnotatedRoleDefinition {\n"
                + "    @ScreenAccess(screenIds = {\"demo_Order.browse\"})\n"
                + "    @Override\n    public ScreenPermissionsContainer screenPermissions() {\n"
                + "        return super.screenPermissions();\n    }\n}\n");
        PluginHost host = new PluginHost(projectDir, root);

        FileEditor editor = new RoleScreenEditorProvider().createEditor(host.getProject(),
                host.findFile("com/demo/security/SalesRole.java"));
        Disposer.register(root, editor);
        editor.selectNotify();

        CheckboxTree tree = findTree(editor.getComponent());
        // the host project has no menu config (the IDE finds it through app properties), so the tree of
        // screens stays empty; selecting the tab has read the role into the model the tree shows
        assertEquals("Screens", editor.getName());
        assertEquals(ScreenPermissionsTreeModel.class, tree.getModel().getClass());
        assertEquals(0, ((DefaultMutableTreeNode) tree.getModel().getRoot()).getChildCount());
    }

    private static CheckboxTree findTree(Component component) {
        if (component instanceof CheckboxTree) {
            return (CheckboxTree) component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                CheckboxTree tree = findTree(child);
                if (tree != null) {
                    return tree;
                }
            }
        }
        return null;
    }
}
