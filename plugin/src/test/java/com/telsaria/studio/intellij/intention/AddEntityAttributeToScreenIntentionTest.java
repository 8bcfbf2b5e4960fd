/*
 * Checks in one test whether the add-to-screen intention is available at three caret positions in
 * an entity source. The test writes the platform Entity type, the persistence annotations and an
 * Order entity as Java sources under SRC, then writes the project import for module global and
 * opens it through the host. It then calls isAvailable inside read actions, passing a proxy editor
 * whose caret sits at a chosen offset.
 */
package com.telsaria.studio.intellij.intention;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared intention that adds an entity's attribute to its screens, in a project folder imported by the host:
 * it is offered on an attribute that a screen can show, and not on a byte array attribute nor outside a field.
 */
@Tag("ide")
class AddEntityAttributeToScreenIntentionTest {
    /**
     * Prefix inside the temporary project; write and the findFile lookup both prepend it, so the
     * two must stay equal.
     */
    private static final String SRC = "modules/global/src/";

    @TempDir
    Path projectDir;

    /**
     * Parent disposable handed to the host when it opens; JUnit makes a new instance for each
     * test, so each test gets its own.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(SRC + path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** An editor of the file whose caret stands at the offset. */
    private static Editor editorAt(int offset) {
        // Every call on the caret proxy returns the offset and every call on the editor proxy
        // returns the caret, so only getCaretModel then getOffset give sensible values; a method
        // with another return type fails with ClassCastException.
        CaretModel caret = (CaretModel) Proxy.newProxyInstance(CaretModel.class.getClassLoader(),
                new Class<?>[]{CaretModel.class}, (proxy, method, args) -> offset);
        return (Editor) Proxy.newProxyInstance(Editor.class.getClassLoader(),
                new Class<?>[]{Editor.class}, (proxy, method, args) -> caret);
    }

    @Test
    void isOfferedOnAnAttributeAScreenCanShow() throws Exception {
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        write("javax/persistence/Column.java", "package javax.persistence;\n\npublic @interface Column {\n    String name() default \"\";\n}\n");
        // Both the annotation and the interface are named Entity, so each is written fully
        // qualified and only Column is imported; number is a String column, scan a byte array
        // column.
        String order = "package com.demo.entity;\n\n"
                + "import javax.persistence.Column;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Order\")\n"
                + "public class Order implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    @Column(name = \"NUMBER_\")\n    private String number;\n\n"
                + "    @Column(name = \"SCAN\")\n    private byte[] scan;\n}\n";
        write("com/demo/entity/Order.java", order);
        ImportedProject.write(projectDir, "global");
        PluginHost host = ImportedProject.open(projectDir, root);

        AddEntityAttributeToScreenIntention intention = new AddEntityAttributeToScreenIntention();
        PsiFile file = ReadAction.compute(() ->
                PsiManager.getInstance(host.getProject()).findFile(host.findFile(SRC + "com/demo/entity/Order.java")));

        // Offsets come from the string the file was written from: the caret on number is offered,
        // the one on scan (byte[]) is not, nor is one on the class declaration outside any field.
        assertTrue(ReadAction.compute(() -> intention.isAvailable(host.getProject(), editorAt(order.indexOf("number;")), file)));
        assertFalse(ReadAction.compute(() -> intention.isAvailable(host.getProject(), editorAt(order.indexOf("scan;")), file)));
        assertFalse(ReadAction.compute(() -> intention.isAvailable(host.getProject(), editorAt(order.indexOf("public class")), file)));
    }
}
