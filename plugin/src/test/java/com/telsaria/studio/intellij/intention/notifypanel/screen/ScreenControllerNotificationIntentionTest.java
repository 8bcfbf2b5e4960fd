/*
 * Tests the screen-controller notification intentions and the provider that builds the panel they
 * click. Each test writes the project structure and a stub of the framework's Entity interface
 * through writeWebModule, adds its own stub sources, and imports the folder. The first test opens
 * a real editor for an annotated StandardLookup subclass and checks six intentions in three
 * situations: with the caret inside the class, with the caret on the package statement, and over
 * an entity class, where the provider also returns no panel. The second test calls the nonpublic
 * onCreateItem of ScreenItemsActionInfo by reflection in a project without a web menu and only
 * requires that it throws nothing. The third test shows that InjectIntention is also offered
 * inside a CompositeComponent subclass, while SubscribeIntention is not.
 */
package com.telsaria.studio.intellij.intention.notifypanel.screen;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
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
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.intention.notifypanel.EditorNotificationIntention;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;
import com.telsaria.studio.intellij.ui.sd.ScreenControllerNotificationProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared intentions over a screen controller's editor: with the caret inside the controller, each is offered
 * and the button it clicks (by its action id) is on the panel the declared provider makes for the controller; with
 * the caret outside the class, or over a class that is no controller, none is offered and no panel is made.
 */
@Tag("ide")
class ScreenControllerNotificationIntentionTest {
    /**
     * JUnit gives each test its own directory and removes it afterwards.
     */
    @TempDir
    Path projectDir;

    /**
     * Unlike the other tests, write does not add this prefix itself, so every caller passes SRC
     * explicitly.
     */
    private static final String SRC = "modules/web/src/";

    /**
     * Owns the host each test opens; it is disposed in tearDown.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Runs after every test, including failed ones.
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        // The path is resolved against the project root as given, with no module prefix added.
        Path file = projectDir.resolve(path);
        // Creates missing parent directories; existing ones are left alone.
        Files.createDirectories(file.getParent());
        // Creates or replaces the file with UTF-8 bytes.
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The global and web modules (the web module's sources are where the screen loader looks for controllers). */
    private void writeWebModule() throws Exception {
        // Declares the modules first, then writes the interface stub that entity classes in the
        // tests implement.
        ImportedProject.write(projectDir, "global", "web");
        write(SRC + "com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
    }

    @Test
    void panelIntentionsAreOfferedInsideAScreenController() throws Exception {
        writeWebModule();
        // An annotation stub, so the entity annotation on Customer resolves.
        write(SRC + "javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        write(SRC + "com/telsaria/cuba/gui/screen/Screen.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic abstract class Screen {\n}\n");
        // A generic base class; the controller extends it with Customer as its type argument.
        write(SRC + "com/telsaria/cuba/gui/screen/StandardLookup.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic class StandardLookup<T> extends Screen {\n}\n");
        write(SRC + "com/telsaria/cuba/gui/screen/UiController.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic @interface UiController {\n    String value() default \"\";\n}\n");
        write(SRC + "com/telsaria/cuba/gui/screen/UiDescriptor.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic @interface UiDescriptor {\n    String value();\n}\n");
        // Kept as a string so the caret can later be placed on its field by indexOf.
        String customer = "package com.demo.entity;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n    protected String name;\n}\n";
        write(SRC + "com/demo/entity/Customer.java", customer);
        // The controller carries both UiController and UiDescriptor and extends
        // StandardLookup<Customer>; the caret offset comes from indexOf("filter;"), which lies
        // inside the class body.
        String controller = "package com.demo.web;\n\n"
                + "@com.telsaria.cuba.gui.screen.UiController(\"demo_Customer.browse\")\n"
                + "@com.telsaria.cuba.gui.screen.UiDescriptor(\"customer-browse.xml\")\n"
                + "public class CustomerBrowse extends com.telsaria.cuba.gui.screen.StandardLookup<com.demo.entity.Customer> {\n"
                + "    protected String filter;\n}\n";
        write(SRC + "com/demo/web/CustomerBrowse.java", controller);
        // The descriptor named by @UiDescriptor, placed in the controller's package.
        write(SRC + "com/demo/web/customer-browse.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\" caption=\"Customers\">\n"
                + "    <layout/>\n"
                + "</window>\n");
        PluginHost host = ImportedProject.open(projectDir, root);
        Project project = host.getProject();
        // The six intentions checked in each situation below.
        List<EditorNotificationIntention> intentions = List.of(new NavigateToEntityIntention(), new DescriptorIntention(),
                new MainMenuIntention(), new InjectIntention(), new SubscribeIntention(), new InstallDelegateIntention());

        VirtualFile file = host.findFile(SRC + "com/demo/web/CustomerBrowse.java");
        // Takes the first editor returned for the file and casts it to TextEditor; the test fails
        // with a ClassCastException if that editor is of another kind.
        FileEditor fileEditor = FileEditorManager.getInstance(project).openFile(file, false)[0];
        Editor editor = ((TextEditor) fileEditor).getEditor();
        editor.getCaretModel().moveToOffset(controller.indexOf("filter;"));
        PsiFile psiFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(file));
        // The provider runs inside a read action because it reads PSI; the cast assumes it returns
        // the framework's panel type.
        CubaEditorNotificationPanel panel = (CubaEditorNotificationPanel) ReadAction.compute(() ->
                new ScreenControllerNotificationProvider().createNotificationPanel(file, fileEditor, project));
        assertNotNull(panel, "no panel over the screen controller");
        for (EditorNotificationIntention intention : intentions) {
            assertTrue(ReadAction.compute(() -> intention.isAvailable(project, editor, psiFile)), intention.getFamilyName());
            // Each intention is tied to a button through its action id, so a button renamed or
            // dropped from the panel fails here even when isAvailable is true.
            assertNotNull(panel.findActionBtnById(intention.getActionId()), intention.getFamilyName());
        }

        // outside the class (on the package statement) they are not offered
        editor.getCaretModel().moveToOffset(0);
        for (EditorNotificationIntention intention : intentions) {
            // Offset 0 is on the package statement, outside the class.
            assertFalse(ReadAction.compute(() -> intention.isAvailable(project, editor, psiFile)), intention.getFamilyName());
        }

        // an entity is no screen controller: no panel, no intention
        VirtualFile entity = host.findFile(SRC + "com/demo/entity/Customer.java");
        // The entity's editor, with the caret inside its class body, so only the class kind
        // differs from the first case.
        FileEditor entityEditor = FileEditorManager.getInstance(project).openFile(entity, false)[0];
        Editor entityTextEditor = ((TextEditor) entityEditor).getEditor();
        entityTextEditor.getCaretModel().moveToOffset(customer.indexOf("name;"));
        PsiFile entityFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(entity));
        // The provider must return null for a class that is not a controller.
        assertNull(ReadAction.compute(() -> new ScreenControllerNotificationProvider().createNotificationPanel(entity, entityEditor, project)));
        for (EditorNotificationIntention intention : intentions) {
            // Inside an entity class none of the six intentions is offered.
            assertFalse(ReadAction.compute(() -> intention.isAvailable(project, entityTextEditor, entityFile)), intention.getFamilyName());
        }
    }

    @Test
    void creatingAMenuItemWithoutAWebMenuDoesNothing() throws Exception {
        // the web module has no menu config (no web-app.properties names one)
        writeWebModule();
        // A plain class with no annotations or base class; only ScreenItemsActionInfo needs it.
        write(SRC + "com/demo/web/CustomerBrowse.java", "package com.demo.web;\n\npublic class CustomerBrowse {\n}\n");
        PluginHost host = ImportedProject.open(projectDir, root);
        Project project = host.getProject();
        // allScope also covers library classes; the lookup runs under read access.
        PsiClass controller = ReadAction.compute(() ->
                JavaPsiFacade.getInstance(project).findClass("com.demo.web.CustomerBrowse", GlobalSearchScope.allScope(project)));
        assertNotNull(controller);
        // The second constructor argument is null; this test only checks that a menu item can be
        // created without one.
        ScreenControllerNotificationProvider.ScreenItemsActionInfo menuInfo = ReadAction.compute(() ->
                new ScreenControllerNotificationProvider.ScreenItemsActionInfo(controller, null, project));
        // getDeclaredMethod also finds nonpublic methods, and setAccessible lets the test call it
        // from outside the class.
        Method onCreateItem = ScreenControllerNotificationProvider.ScreenItemsActionInfo.class.getDeclaredMethod("onCreateItem");
        onCreateItem.setAccessible(true);
        // An exception thrown inside onCreateItem arrives wrapped in InvocationTargetException,
        // which assertDoesNotThrow reports as a failure.
        assertDoesNotThrow(() -> onCreateItem.invoke(menuInfo));
    }

    @Test
    void injectIsOfferedInsideACompositeComponentToo() throws Exception {
        // Only the base modules and the Entity stub are written; no controller annotations are
        // present in this project.
        writeWebModule();
        // A generic base class; the test class below extends it.
        write(SRC + "com/telsaria/cuba/web/gui/components/CompositeComponent.java",
                "package com.telsaria.cuba.web.gui.components;\n\npublic class CompositeComponent<T> {\n}\n");
        // Kept as a string so indexOf("step;") can place the caret on the field inside the class.
        String stepper = "package com.demo.web;\n\n"
                + "public class StepperField extends com.telsaria.cuba.web.gui.components.CompositeComponent<Object> {\n"
                + "    protected int step;\n}\n";
        write(SRC + "com/demo/web/StepperField.java", stepper);
        PluginHost host = ImportedProject.open(projectDir, root);
        Project project = host.getProject();
        VirtualFile file = host.findFile(SRC + "com/demo/web/StepperField.java");
        // Opens the file without focusing it and uses its first editor as a text editor.
        Editor editor = ((TextEditor) FileEditorManager.getInstance(project).openFile(file, false)[0]).getEditor();
        editor.getCaretModel().moveToOffset(stepper.indexOf("step;"));
        PsiFile psiFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(file));

        // InjectIntention accepts a CompositeComponent subclass as well as a screen controller.
        assertTrue(ReadAction.compute(() -> new InjectIntention().isAvailable(project, editor, psiFile)));
        // the other intentions need a screen controller
        assertFalse(ReadAction.compute(() -> new SubscribeIntention().isAvailable(project, editor, psiFile)));
    }
}
