/*
 * Creates the Definition editor directly on a role class, reads the name field and flag check
 * boxes from its component tree, then ticks a flag and checks the class source. Stub sources for
 * the base class and the Role annotation let the role resolve. The editor is registered under root
 * so tearDown disposes it. Each UI step runs on the event thread. A final empty invokeAndWait lets
 * queued work finish before the PSI text is read.
 */
package com.telsaria.studio.intellij.ui.role.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBTextField;
import com.telsaria.studio.host.PluginHost;

import java.awt.Component;
import java.awt.Container;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The role editor's "Definition" tab (RolePropertiesEditorProvider, declared in plugin.xml) opens on a role class:
 * selecting it shows the role's name and flags, and a ticked flag is written back into the role's annotation.
 */
@Tag("ide")
class RolePropertiesEditorTest {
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
    void definitionTabShowsTheRoleAndWritesAFlagBack() throws Exception {
        write("com/telsaria/cuba/security/app/role/AnnotatedRoleDefinition.java",
                "package com.telsaria.cuba.security.app.role;\n\npublic abstract class AnnotatedRoleDefinition {\n}\n");
        // isDefault and isSuper both default to false, and SalesRole sets only isDefault, so the
        // two check boxes start in different states.
        write("com/telsaria/cuba/security/app/role/annotation/Role.java",
                "package com.telsaria.cuba.security.app.role.annotation;\n\npublic @interface Role {\n    String name();\n"
                        + "    boolean isDefault() default false;\n    boolean isSuper() default false;\n}\n");
        write("com/demo/security/SalesRole.java", "package com.demo.security;\n\n"
                + "import com.telsaria.cuba.security.app.role.annotation.Role;\n\n"
                + "@Role(name = \"sales\", isDefault = true)\n"
                + "public class SalesRole extends com.telsaria.cuba.security.app.role.AnnotatedRoleDefinition {\n}\n");
        PluginHost host = new PluginHost(projectDir, root);

        // The editor is built from its provider rather than opened through an editor manager, so
        // the test must dispose it itself.
        FileEditor editor = new RolePropertiesEditorProvider().createEditor(host.getProject(),
                host.findFile("com/demo/security/SalesRole.java"));
        Disposer.register(root, editor);
        // The role is loaded into the fields only on selection, so the field reads below must come
        // after this call.
        SwingUtilities.invokeAndWait(editor::selectNotify);

        List<Component> fields = new ArrayList<>();
        // The component tree is collected in pre-order, so findFirst gets the first text field in
        // layout order and the check boxes keep their on-screen order.
        collect(editor.getComponent(), fields);
        JBTextField name = (JBTextField) fields.stream().filter(JBTextField.class::isInstance).findFirst().get();
        List<JBCheckBox> flags = new ArrayList<>();
        fields.stream().filter(JBCheckBox.class::isInstance).forEach(c -> flags.add((JBCheckBox) c));
        assertEquals("Definition", editor.getName());
        assertEquals("sales", name.getText());
        // the check boxes: "Default Role", "Super Role"
        assertTrue(flags.get(0).isSelected());
        // Same as assertFalse: isSuper falls back to its annotation default of false.
        assertEquals(false, flags.get(1).isSelected());

        // ticking "Super Role" commits the role to its class on the UI thread
        SwingUtilities.invokeAndWait(() -> flags.get(1).doClick());
        // Runs after the events that the click queued on the event thread, so the write has
        // happened before the text is read.
        SwingUtilities.invokeAndWait(() -> { });
        String text = ReadAction.compute(() -> PsiManager.getInstance(host.getProject())
                .findFile(host.findFile("com/demo/security/SalesRole.java")).getText());
        // Spaces are removed, so both "isSuper = true" and "isSuper=true" match.
        assertTrue(text.replace(" ", "").contains("isSuper=true"), text);
    }

    /**
     * Adds each component before its children, which gives a depth-first pre-order; a component
     * with no children is added alone.
     */
    private static void collect(Component component, List<Component> into) {
        into.add(component);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                collect(child, into);
            }
        }
    }
}
