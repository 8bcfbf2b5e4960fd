/*
 * Writes stubs of the screen base class and its annotations, an annotated controller, the
 * descriptor it names, and an unrelated settings.xml into the web module, then imports the folder.
 * Over the descriptor's real editor, GoToControllerIntention must be offered and its button must
 * be on the panel the descriptor provider builds, while ScreenPreviewIntention must not be
 * offered. Over settings.xml, GoToControllerIntention must not be offered. The single test owns
 * its temp directory and host, and tearDown disposes the host.
 */
package com.telsaria.studio.intellij.intention.notifypanel.screen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;
import com.telsaria.studio.intellij.ui.sd.ScreenDescriptorNotificationProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared intentions over a screen descriptor's editor: "Go to Controller", offered where the descriptor
 * belongs to a screen, clicks the controller button of the panel the declared provider makes; not offered over
 * another XML file. The screen preview's intention stays behind the licence check (the host's licence server
 * refuses), so it is not offered.
 */
@Tag("ide")
class ScreenDescriptorNotificationIntentionTest {
    /**
     * All written and looked-up paths sit under the web module's source root.
     */
    private static final String SRC = "modules/web/src/";

    /**
     * Fresh per test and deleted by JUnit afterwards.
     */
    @TempDir
    Path projectDir;

    /**
     * Owns the host that ImportedProject.open creates; it is disposed after the test.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Runs even when the test failed, so the project is always released.
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        // Package-style paths are resolved under SRC.
        Path file = projectDir.resolve(SRC + path);
        // Creates missing package directories.
        Files.createDirectories(file.getParent());
        // Creates or replaces the file with UTF-8 bytes.
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void goToControllerIsOfferedOverAScreenDescriptor() throws Exception {
        // Source stubs stand in for the framework types, so the annotations and base class below
        // resolve inside the module.
        write("com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("com/telsaria/cuba/gui/screen/Screen.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic abstract class Screen {\n}\n");
        write("com/telsaria/cuba/gui/screen/UiController.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic @interface UiController {\n    String value() default \"\";\n}\n");
        write("com/telsaria/cuba/gui/screen/UiDescriptor.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic @interface UiDescriptor {\n    String value();\n}\n");
        // The descriptor is linked to this controller only through the UiDescriptor value, which
        // matches the XML file name in the same package.
        write("com/demo/web/CustomerBrowse.java", "package com.demo.web;\n\n"
                + "@com.telsaria.cuba.gui.screen.UiController(\"demo_Customer.browse\")\n"
                + "@com.telsaria.cuba.gui.screen.UiDescriptor(\"customer-browse.xml\")\n"
                + "public class CustomerBrowse extends com.telsaria.cuba.gui.screen.Screen {\n}\n");
        // The layout content does not matter here; what matters is that a controller names this
        // file.
        write("com/demo/web/customer-browse.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\" caption=\"Customers\">\n"
                + "    <layout/>\n"
                + "</window>\n");
        // Valid XML that no controller names, used as the negative case.
        write("com/demo/web/settings.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings/>\n");
        // Declares both modules before the folder is opened.
        ImportedProject.write(projectDir, "global", "web");
        PluginHost host = ImportedProject.open(projectDir, root);
        Project project = host.getProject();
        // Both intentions are built once and queried against both files.
        GoToControllerIntention goToController = new GoToControllerIntention();
        ScreenPreviewIntention preview = new ScreenPreviewIntention();

        VirtualFile descriptor = host.findFile(SRC + "com/demo/web/customer-browse.xml");
        // Takes the first editor opened for the descriptor and casts it to a text editor.
        FileEditor descriptorEditor = FileEditorManager.getInstance(project).openFile(descriptor, false)[0];
        Editor editor = ((TextEditor) descriptorEditor).getEditor();
        // PSI lookups run under read access.
        PsiFile descriptorFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(descriptor));
        // No caret is moved; availability here depends on the file, not on the caret position.
        assertTrue(ReadAction.compute(() -> goToController.isAvailable(project, editor, descriptorFile)));
        // the button it clicks is on the panel the provider makes for the descriptor
        CubaEditorNotificationPanel panel = (CubaEditorNotificationPanel) new ScreenDescriptorNotificationProvider()
                .createNotificationPanel(descriptor, descriptorEditor, project);
        // Ties the intention's action id to a real button, so renaming either one fails the test.
        assertNotNull(panel.findActionBtnById(goToController.getActionId()));
        // The preview intention is checked over the same descriptor where Go to Controller is
        // offered, so its refusal does not come from the file.
        assertFalse(ReadAction.compute(() -> preview.isAvailable(project, editor, descriptorFile)));

        VirtualFile settings = host.findFile(SRC + "com/demo/web/settings.xml");
        Editor settingsEditor = ((TextEditor) FileEditorManager.getInstance(project).openFile(settings, false)[0]).getEditor();
        PsiFile settingsFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(settings));
        // The same intention over an XML file that no controller names must not be offered.
        assertFalse(ReadAction.compute(() -> goToController.isAvailable(project, settingsEditor, settingsFile)));
    }
}
