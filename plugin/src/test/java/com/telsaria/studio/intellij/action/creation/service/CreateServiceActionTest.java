package com.telsaria.studio.intellij.action.creation.service;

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
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.search.GlobalSearchScope;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that creates a service, run by the host on a project folder with global and core modules
 * that it has imported (hold /tmp/hsql9010.lock): its dialog shows (under a display, such as Xvfb's), the interface name typed into it is accepted with OK, and
 * the service interface (in the global module, with its service name) and its bean (in the core module) are
 * created from their file templates.
 */
@Tag("ide")
@Tag("display")
class CreateServiceActionTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /** The text field of the container (depth first) whose text ends with the given text. */
    private static JTextComponent fieldEndingWith(Container container, String text) {
        for (Component child : container.getComponents()) {
            if (child instanceof JTextComponent && ((JTextComponent) child).getText().endsWith(text)) {
                return (JTextComponent) child;
            }
            if (child instanceof Container) {
                JTextComponent found = fieldEndingWith((Container) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private PsiClass findClass(PluginHost host, String name) {
        return ReadAction.compute(() -> JavaPsiFacade.getInstance(host.getProject())
                .findClass(name, GlobalSearchScope.allScope(host.getProject())));
    }

    @Test
    void createsTheServiceInterfaceAndItsBean() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        Files.createDirectories(projectDir.resolve("modules/global/src/com/demo/service"));
        ImportedProject.write(projectDir, "global", "core");
        // the namespace, as the new-project templates write it
        Files.writeString(projectDir.resolve("modules/global/src/metadata.xml"), "<metadata xmlns=\"http://schemas.telsaria.com/cuba/metadata.xsd\">\n"
                + "    <metadata-model root-package=\"com.demo\" namespace=\"demo\"/>\n</metadata>\n");
        PluginHost host = ImportedProject.open(projectDir, root);

        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("CreateServiceAction", "modules/global/src/com/demo/service", -1));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        SwingUtilities.invokeAndWait(() -> {
            // the interface field shows the directory's package and NewService at first
            fieldEndingWith(dialog.getContentPane(), "com.demo.service.NewService").setText("com.demo.service.OrderService");
            find(dialog.getRootPane(), AbstractButton.class, "OK").doClick();
        });
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        PsiClass service = findClass(host, "com.demo.service.OrderService");
        assertNotNull(service);
        assertTrue(service.isInterface());
        assertEquals(projectDir.resolve("modules/global/src/com/demo/service/OrderService.java").toString(),
                service.getContainingFile().getVirtualFile().getPath());
        PsiField name = ReadAction.compute(() -> service.findFieldByName("NAME", false));
        assertEquals("demo_OrderService",
                ReadAction.compute(() -> ((PsiLiteralExpression) name.getInitializer()).getValue()));
        PsiClass bean = findClass(host, "com.demo.service.OrderServiceBean");
        assertNotNull(bean);
        assertEquals("OrderService", ReadAction.compute(() -> bean.getImplementsListTypes()[0].getClassName()));
        assertEquals(projectDir.resolve("modules/core/src/com/demo/service/OrderServiceBean.java").toString(),
                bean.getContainingFile().getVirtualFile().getPath());
    }
}
