/*
 * Checks that the first registered safe-delete delegate that takes a screen controller is
 * ScreenControllerDeleteProcessor, and that no delegate takes an ordinary class. It also checks
 * that the processor adds the screen's XML descriptor to the delete. The test writes minimal
 * declarations of the screen base class and the two screen annotations, then a controller, its
 * descriptor and a plain class, and builds a plugin host over them. The delegates are found by
 * filtering the extension list, and the added elements are compared by file name.
 */
package com.telsaria.studio.intellij.savedelete;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessorDelegate;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The safe-delete processor that plugin.xml declares for screen controllers takes the safe delete of a
 * screen's controller class (not of another class) and deletes the screen's descriptor with it.
 */
@Tag("ide")
class ScreenControllerDeleteProcessorTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Resolves the path against the project directory, creates its parent directories and writes
     * the text as UTF-8.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the registered delegates that take the element, in the extension list's order.
     */
    private static List<SafeDeleteProcessorDelegate> delegatesFor(PsiElement element) {
        return SafeDeleteProcessorDelegate.EP_NAME.getExtensionList().stream()
                .filter(d -> d.handlesElement(element)).collect(Collectors.toList());
    }

    @Test
    void theControllerTakesItsDescriptorAlong() throws Exception {
        // the platform's screen class and descriptor annotation (the host has no libraries)
        write("com/telsaria/cuba/gui/screen/Screen.java", "package com.telsaria.cuba.gui.screen;\n\npublic class Screen {\n}\n");
        // value has no default, so every @UiDescriptor must name its file.
        write("com/telsaria/cuba/gui/screen/UiDescriptor.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic @interface UiDescriptor {\n    String value();\n}\n");
        write("com/telsaria/cuba/gui/screen/UiController.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic @interface UiController {\n    String value() default \"\";\n}\n");
        // The controller extends Screen and names its descriptor by a bare file name,
        // customer-browse.xml.
        write("com/demo/web/CustomerBrowse.java", "package com.demo.web;\n\n"
                + "@com.telsaria.cuba.gui.screen.UiController(\"demo_Customer.browse\")\n"
                + "@com.telsaria.cuba.gui.screen.UiDescriptor(\"customer-browse.xml\")\n"
                + "public class CustomerBrowse extends com.telsaria.cuba.gui.screen.Screen {\n}\n");
        // The descriptor is written into the controller's own package directory, com/demo/web,
        // under the name the annotation gives.
        write("com/demo/web/customer-browse.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\" caption=\"Customers\">\n"
                + "    <layout/>\n"
                + "</window>\n");
        // Plain sits in the same package but has neither annotation nor the Screen superclass.
        write("com/demo/web/Plain.java", "package com.demo.web;\n\npublic class Plain {\n}\n");
        PluginHost host = new PluginHost(projectDir, root);
        PsiClass controller = host.findClass("com.demo.web.CustomerBrowse");

        List<SafeDeleteProcessorDelegate> delegates = delegatesFor(controller);
        // Only the first matching delegate is checked, so others may follow it.
        assertEquals(ScreenControllerDeleteProcessor.class, delegates.get(0).getClass());
        // No registered delegate at all takes the plain class.
        assertTrue(delegatesFor(host.findClass("com.demo.web.Plain")).isEmpty());

        List<PsiElement> toDelete = new ArrayList<>(List.of(controller));
        // Each added element is cast to PsiFile, so anything added that is not a file fails the
        // test with a ClassCastException.
        List<String> alsoDeleted = delegates.get(0).getAdditionalElementsToDelete(controller, toDelete, false).stream()
                .map(e -> ((PsiFile) e).getName()).collect(Collectors.toList());
        // The descriptor is the only element added.
        assertEquals(List.of("customer-browse.xml"), alsoDeleted);
    }
}
