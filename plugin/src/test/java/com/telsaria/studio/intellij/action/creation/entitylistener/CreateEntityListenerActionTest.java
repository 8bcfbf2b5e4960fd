/*
 * Builds a minimal source tree by hand. It holds stub platform interfaces, a stub JPA Entity
 * annotation, a Customer entity implementing both interfaces, metadata.xml with root package and
 * namespace, persistence.xml listing Customer, and one class in the core module. After the project
 * is written and imported, the action runs on Customer.java on a background thread. The test
 * clicks OK in its dialog and waits for the result, then checks the listener's location, its
 * component name and its handler's event type. Last, it checks that Customer itself gained the
 * publish annotation. findClass wraps every class lookup in a read action.
 */
package com.telsaria.studio.intellij.action.creation.entitylistener;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that creates an entity changed event listener, run by the host with an entity (one with a UUID,
 * registered in persistence.xml) selected: its dialog shows (under a display, such as Xvfb's) for that entity, and
 * accepted with OK it creates the entity's listener bean from its file template in the core module's listener
 * package under the project's root package, and marks the entity to publish its changed events.
 */
@Tag("ide")
@Tag("display")
class CreateEntityListenerActionTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Releases what was opened under root for this test, including the project from
        // ImportedProject.open.
        Disposer.dispose(root);
    }

    /**
     * Resolves the path against the project folder, creates missing parent folders and writes the
     * text as UTF-8, replacing any existing file.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Searches every scope of the project by qualified name and gives null when no such class
     * exists.
     */
    private PsiClass findClass(PluginHost host, String name) {
        return ReadAction.compute(() -> JavaPsiFacade.getInstance(host.getProject())
                .findClass(name, GlobalSearchScope.allScope(host.getProject())));
    }

    @Test
    void createsTheListenerOfTheSelectedEntity() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        // the platform's Entity (it resolves in a CUBA project), the entity and the namespace
        write("modules/global/src/com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        // Customer implements this stub; the event type expected below carries UUID as its second
        // type argument.
        write("modules/global/src/com/telsaria/cuba/core/entity/HasUuid.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface HasUuid {\n}\n");
        // The stub declares name(), so Customer's @Entity(name = ...) resolves against a real
        // attribute.
        write("modules/global/src/javax/persistence/Entity.java",
                "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        // Fully qualified references need no imports. The entity name follows namespace,
        // underscore, class name: demo_Customer.
        write("modules/global/src/com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity, com.telsaria.cuba.core.entity.HasUuid {\n}\n");
        // Root package com.demo decides the listener's package, and namespace demo prefixes its
        // component name.
        write("modules/global/src/metadata.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<metadata xmlns=\"http://schemas.telsaria.com/cuba/metadata.xsd\">\n"
                + "    <metadata-model root-package=\"com.demo\" namespace=\"demo\"/>\n</metadata>\n");
        // Lists Customer as a class of the persistence unit.
        write("modules/global/src/com/demo/persistence.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<persistence xmlns=\"http://java.sun.com/xml/ns/persistence\" version=\"2.0\">\n"
                + "    <persistence-unit name=\"demo\">\n        <class>com.demo.entity.Customer</class>\n"
                + "    </persistence-unit>\n</persistence>\n");
        // Gives the core module a source folder with a package in it before import; the listener
        // is expected in this module.
        write("modules/core/src/com/demo/core/Worker.java", "package com.demo.core;\n\npublic class Worker {\n}\n");
        ImportedProject.write(projectDir, "global", "core");
        PluginHost host = ImportedProject.open(projectDir, root);

        List<Window> before = List.of(Window.getWindows());
        // The action is run on the entity's own source file rather than on a folder.
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("CreateEntityListenerAction", "modules/global/src/com/demo/entity/Customer.java", -1));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        // Accepts the dialog with the values it starts with.
        SwingUtilities.invokeAndWait(() -> find(dialog.getRootPane(), AbstractButton.class, "OK").doClick());
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        // Worked example: root package com.demo plus listener gives the package, and Customer plus
        // ChangedListener gives the class, so com.demo.listener.CustomerChangedListener.
        PsiClass listener = findClass(host, "com.demo.listener.CustomerChangedListener");
        assertNotNull(listener);
        // The listener goes to the core module's source folder, not to the global module that
        // holds the entity.
        assertEquals(projectDir.resolve("modules/core/src/com/demo/listener/CustomerChangedListener.java").toString(),
                listener.getContainingFile().getVirtualFile().getPath());
        // The component name is namespace demo, an underscore and the listener's class name.
        assertEquals("@Component(\"demo_CustomerChangedListener\")",
                ReadAction.compute(() -> listener.getModifierList().getAnnotations()[0].getText()));
        // Compares the parameter type's source text, so the simple names Customer and UUID must
        // appear exactly as written, in that order.
        assertEquals("EntityChangedEvent<Customer, UUID>", ReadAction.compute(() ->
                listener.findMethodsByName("onCustomerBeforeCommit", false)[0].getParameterList().getParameters()[0]
                        .getTypeElement().getText()));
        // the entity now publishes its changed events
        PsiClass customer = findClass(host, "com.demo.entity.Customer");
        // A non-null result means the action also edited Customer's own source to carry this
        // annotation.
        assertNotNull(ReadAction.compute(() -> customer.getModifierList()
                .findAnnotation("com.telsaria.cuba.core.entity.annotation.PublishEntityChangedEvents")));
    }
}
