package com.telsaria.studio.intellij.action.creation.entity;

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
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that creates an entity, run by the host with a package folder of the global module selected,
 * in a copy of the example project that the host has imported (hold /tmp/hsql9010.lock), whose platform library
 * holds the base entity classes. Its dialog shows (under a display, such as Xvfb's); accepted with
 * OK, it creates the entity class, a standard entity, and registers it in the project's persistence.xml and its
 * package's messages, which are saved when the host closes; an empty class name is refused by the dialog's own check.
 */
@Tag("ide")
@Tag("display")
class CreateEntityActionTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /** A copy of the example project (its platform library holds the base entities), imported as README's commands do. */
    private PluginHost openProject() throws Exception {
        ImportedProject.copyExample(projectDir);
        Files.writeString(projectDir.resolve("modules/global/src/com/demo/entity/messages.properties"), "");
        // its store's server on the port of the test's lock (the example's is HSQL's default, 9001)
        Path context = projectDir.resolve("modules/core/web/META-INF/context.xml");
        Files.writeString(context, Files.readString(context).replace("localhost/demo", "localhost:9010/demo"));
        return ImportedProject.open(projectDir, root);
    }

    private static String text(PluginHost host, String path) {
        return ReadAction.compute(() -> PsiManager.getInstance(host.getProject()).findFile(host.findFile(path)).getText());
    }

    private static List<String> labels(Container container) {
        List<String> texts = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (child instanceof JLabel) {
                texts.add(((JLabel) child).getText());
            } else if (child instanceof Container) {
                texts.addAll(labels((Container) child));
            }
        }
        return texts;
    }

    @Test
    void createsTheEntityNamedInItsDialog() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        PluginHost host = openProject();

        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("CreateEntityAction", "modules/global/src/com/demo/entity", -1));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        SwingUtilities.invokeAndWait(() -> {
            find(dialog.getContentPane(), JTextComponent.class, null).setText("Order");
            find(dialog.getRootPane(), AbstractButton.class, "OK").doClick();
        });
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        PsiClass created = ReadAction.compute(() -> JavaPsiFacade.getInstance(host.getProject())
                .findClass("com.demo.entity.Order", GlobalSearchScope.allScope(host.getProject())));
        assertNotNull(created);
        assertEquals(projectDir.resolve("modules/global/src/com/demo/entity/Order.java").toString(),
                created.getContainingFile().getVirtualFile().getPath());
        // a standard entity, named after the project's namespace
        assertEquals("com.telsaria.cuba.core.entity.StandardEntity", ReadAction.compute(() -> created.getSuperClass().getQualifiedName()));
        assertEquals("\"demo_Order\"", ReadAction.compute(() -> created.getModifierList()
                .findAnnotation("javax.persistence.Entity").findAttributeValue("name").getText()));
        assertTrue(text(host, "modules/global/src/com/demo/persistence.xml").contains("<class>com.demo.entity.Order</class>"));
        assertEquals("Order = Order", text(host, "modules/global/src/com/demo/entity/messages.properties").trim());

        // closed as the IDE closes a project, the host saves the changed documents: the new class and the changed
        // persistence.xml are on the disk as the plug-in left them
        String order = text(host, "modules/global/src/com/demo/entity/Order.java");
        String persistence = text(host, "modules/global/src/com/demo/persistence.xml");
        Disposer.dispose(root);
        assertEquals(order, Files.readString(projectDir.resolve("modules/global/src/com/demo/entity/Order.java")));
        assertEquals(persistence, Files.readString(projectDir.resolve("modules/global/src/com/demo/persistence.xml")));
    }

    @Test
    void anEmptyClassNameIsRefused() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        PluginHost host = openProject();

        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("CreateEntityAction", "modules/global/src/com/demo/entity", -1));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        SwingUtilities.invokeAndWait(() -> {
            find(dialog.getContentPane(), JTextComponent.class, null).setText("");
            find(dialog.getRootPane(), AbstractButton.class, "OK").doClick();
        });
        // the dialog stays open and tells why
        assertTrue(dialog.isShowing());
        assertTrue(labels(dialog.getRootPane()).contains(MainResourceBundle.message("Validation.notQualifiedName")));
        SwingUtilities.invokeAndWait(() -> find(dialog.getRootPane(), AbstractButton.class, "Cancel").doClick());
        assertTrue(performed.get(30, TimeUnit.SECONDS));
        try (Stream<Path> files = Files.list(projectDir.resolve("modules/global/src/com/demo/entity"))) {
            assertEquals(List.of("Customer.java", "HasName.java", "messages.properties"),
                    files.map(file -> file.getFileName().toString()).sorted().toList());
        }
    }
}
