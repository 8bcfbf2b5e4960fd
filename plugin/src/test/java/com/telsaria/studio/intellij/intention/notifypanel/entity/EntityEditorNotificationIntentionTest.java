/*
 * Writes a source stub of the framework's Entity interface and javax.persistence annotations, an
 * entity class Customer and a plain class CustomerHelper into the global module, then imports the
 * folder. It builds the entity provider's panel for Customer's editor and walks the panel's Swing
 * tree to collect the captions of its visible action buttons. Four notification intentions are
 * then checked at three positions: inside Customer's class body (offered), at offset 0 on the
 * package statement (not offered), and inside CustomerHelper (not offered). One real text editor
 * is opened per file, and its caret is moved before each group of checks.
 */
package com.telsaria.studio.intellij.intention.notifypanel.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.ui.EditorNotificationPanel;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.intention.notifypanel.EditorNotificationIntention;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;
import com.telsaria.studio.intellij.ui.entity.toppanel.EntityEditorNotificationProvider;

import java.awt.Component;
import java.awt.Container;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The entity's notification panel (its buttons), and the declared intentions that click them: they are offered with the
 * caret inside an entity class the test writes (the entity EntityEditorNotificationProvider finds for the file),
 * not with the caret outside the class, and not on a class that is no entity.
 */
@Tag("ide")
class EntityEditorNotificationIntentionTest {
    /**
     * All paths written and looked up sit under the global module's source root.
     */
    private static final String SRC = "modules/global/src/";

    /**
     * A fresh directory per test, deleted by JUnit afterwards.
     */
    @TempDir
    Path projectDir;

    /**
     * Owns the host opened by ImportedProject.open and is disposed after each test.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Runs even when an assertion failed, so the project never outlives its test.
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        // Resolves a package-style path against the module's source root.
        Path file = projectDir.resolve(SRC + path);
        // Creates missing package directories and does nothing for ones that exist.
        Files.createDirectories(file.getParent());
        // Creates or replaces the file with UTF-8 bytes.
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Opens the file without focusing it and returns the first TextEditor among the editors
     * returned; other editor kinds for the same file are skipped.
     */
    private static TextEditor textEditor(Project project, VirtualFile file) {
        for (FileEditor editor : FileEditorManager.getInstance(project).openFile(file, false)) {
            if (editor instanceof TextEditor) {
                return (TextEditor) editor;
            }
        }
        // Fails the test at once instead of returning null, so later caret calls never see a
        // missing editor.
        throw new AssertionError("no text editor for " + file);
    }

    @Test
    void areOfferedInsideAnEntityClassOnly() throws Exception {
        // Declares the interface Customer implements; without the stub that implements clause
        // would not resolve.
        write("com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        write("javax/persistence/Table.java", "package javax.persistence;\n\npublic @interface Table {\n    String name() default \"\";\n}\n");
        write("javax/persistence/Column.java", "package javax.persistence;\n\npublic @interface Column {\n    String name() default \"\";\n}\n");
        // Kept as a string so indexOf("name;") can place the caret inside the class body; the
        // @javax.persistence.Entity name and @Table are what mark the class as an entity.
        String customer = "package com.demo.entity;\n\n"
                + "import javax.persistence.Column;\nimport javax.persistence.Table;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "@Table(name = \"DEMO_CUSTOMER\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    @Column(name = \"NAME\")\n    protected String name;\n}\n";
        write("com/demo/entity/Customer.java", customer);
        // Same package and field as Customer, but no annotations and no Entity interface, so it
        // serves as the non-entity case.
        String helper = "package com.demo.entity;\n\npublic class CustomerHelper {\n    protected String name;\n}\n";
        write("com/demo/entity/CustomerHelper.java", helper);
        // Only the global module is declared, matching SRC.
        ImportedProject.write(projectDir, "global");
        PluginHost host = ImportedProject.open(projectDir, root);
        Project project = host.getProject();

        // Customer's file from the imported project.
        VirtualFile customerFile = host.findFile(SRC + "com/demo/entity/Customer.java");
        TextEditor customerEditor = textEditor(project, customerFile);
        Editor editor = customerEditor.getEditor();
        // Puts the caret on the declaration of the field name, which lies inside the class braces.
        editor.getCaretModel().moveToOffset(customer.indexOf("name;"));
        // PSI access must happen under read access.
        PsiFile customerPsi = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(customerFile));

        // the panel the declared provider puts over the entity's editor, whose buttons the intentions click; the
        // add-attribute button stays hidden behind the licence check
        EditorNotificationPanel panel = new EntityEditorNotificationProvider().createNotificationPanel(customerFile, customerEditor, project);
        // Captions of visible buttons, in the order the walk below reaches them.
        List<String> buttons = new ArrayList<>();
        // A queue seeded with the panel; poll takes from the head and addAll appends children at
        // the tail, so the walk is breadth-first.
        Deque<Component> components = new ArrayDeque<>(List.of(panel));
        while (!components.isEmpty()) {
            Component component = components.poll();
            // Buttons that are present but not visible are left out of the list.
            if (component instanceof CubaEditorNotificationPanel.CubaActionButton && component.isVisible()) {
                buttons.add(((CubaEditorNotificationPanel.CubaActionButton) component).getText());
            }
            // Only containers have children; a plain component ends its branch here.
            if (component instanceof Container) {
                components.addAll(List.of(((Container) component).getComponents()));
            }
        }
        // The order is the breadth-first visiting order, so moving a button to another nesting
        // depth or sibling position changes this list even if the captions stay the same.
        assertEquals(List.of("Views", "Screens", "Events", "Lifecycle callbacks", "Add attributes to screens"), buttons);

        // A mutable-backed fixed-size list; the loops below only read it.
        List<EditorNotificationIntention> intentions = Arrays.asList(new ViewsIntention(), new ScreensIntention(),
                new EventsIntention(), new LifecycleCallbacksIntention());
        for (EditorNotificationIntention intention : intentions) {
            // The family name is passed as the failure message, so a failing intention is named in
            // the report.
            assertTrue(ReadAction.compute(() -> intention.isAvailable(project, editor, customerPsi)), intention.getFamilyName());
        }
        // outside the class (on the package statement) they are not offered
        editor.getCaretModel().moveToOffset(0);
        for (EditorNotificationIntention intention : intentions) {
            // Offset 0 is the start of "package", which is outside every class.
            assertFalse(ReadAction.compute(() -> intention.isAvailable(project, editor, customerPsi)), intention.getFamilyName());
        }

        // A separate editor for the non-entity class, with its caret also on a field inside the
        // class body.
        VirtualFile helperFile = host.findFile(SRC + "com/demo/entity/CustomerHelper.java");
        Editor helperEditor = textEditor(project, helperFile).getEditor();
        helperEditor.getCaretModel().moveToOffset(helper.indexOf("name;"));
        PsiFile helperPsi = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(helperFile));
        for (EditorNotificationIntention intention : intentions) {
            // The caret is inside a class here too, so a false result means the class itself is
            // rejected, not the caret position.
            assertFalse(ReadAction.compute(() -> intention.isAvailable(project, helperEditor, helperPsi)), intention.getFamilyName());
        }
    }
}
